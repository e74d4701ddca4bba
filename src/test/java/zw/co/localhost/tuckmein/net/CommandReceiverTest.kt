/*
 * Drives CommandReceiver from both directions under Robolectric: one test hands it a push message
 * and polls the schedule database until the command's effect shows, and the other sends tamper,
 * time-request and token reports and polls BackendStandIn until each kind has exactly one upload.
 * BackendStandIn is started before every test and reset, then stopped, after it, so upload counts
 * begin afresh in each test.
 */
package zw.co.localhost.tuckmein.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import zw.co.localhost.tuckmein.admin.TamperReporter
import zw.co.localhost.tuckmein.request.TimeRequestSender
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.DeviceIdentity
import zw.co.localhost.tuckmein.util.Settings

/** Push commands in, and the device's reports out to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommandReceiverTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = BackendStandIn.start()

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    @Test fun pushedCommandIsApplied() {
        val receiver = Robolectric.setupService(CommandReceiver::class.java)
        receiver.onMessageReceived(
            RemoteMessage.Builder("parent@fcm.googleapis.com")
                .addData("command", "set_message").addData("message", "Bath time").build(),
        )
        // onMessageReceived can return before the DAO shows the message, so waitFor polls for up
        // to its default ten seconds and turns the main looper between reads; the DAO read runs
        // inside runBlocking.
        waitFor { runBlocking { ScheduleStore.get(ctx).deviceStateDao().get()?.customMessage } == "Bath time" }
        // Handling a push also leaves Settings marking the backend as reachable.
        assertTrue(Settings.backendReachable(ctx))
    }

    @Test fun reportsReachTheBackend() {
        // The device is marked paired before any of the three reports is sent.
        Settings.setPaired(ctx, true)
        TamperReporter.report(ctx, "device_admin_revoked")
        TimeRequestSender.send(ctx, "Homework", 20)
        Robolectric.setupService(CommandReceiver::class.java).onNewToken("token-1")
        // Every kind must reach exactly one upload; a duplicate send keeps the size at 2, so the
        // wait times out with "timed out".
        waitFor {
            listOf("tamper", "time_request", "fcm_token").all { BackendStandIn.uploads(it).size == 1 }
        }
        assertTrue(BackendStandIn.uploads("tamper")[0].contains("\"kind\":\"device_admin_revoked\""))
        assertTrue(BackendStandIn.uploads("time_request")[0].contains("\"minutes\":20"))
        // The token upload must carry the device identity, not only the token string.
        assertTrue(BackendStandIn.uploads("fcm_token")[0].contains(DeviceIdentity.get(ctx)))
    }
}
