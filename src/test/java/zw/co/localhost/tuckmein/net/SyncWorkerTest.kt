/*
 * Checks SyncWorker.syncOnce against pull data set field by field on BackendStandIn. Each test
 * seeds the fields, runs one sync through offMain so that hops to the main looper can finish, then
 * reads back the Room DAOs, Settings, UpdateState, ChatController and the started services. setUp
 * marks the device paired, and the unpaired test turns that off again. A second sync after
 * changing fields shows that fields set to null remove local data and that the daily
 * installed-apps upload is not repeated.
 */
package zw.co.localhost.tuckmein.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.cartoon.CartoonStore
import zw.co.localhost.tuckmein.chat.ChatController
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.update.UpdateState
import zw.co.localhost.tuckmein.util.Settings
import zw.co.localhost.tuckmein.vpn.BlocklistVpnService

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access asks ScheduleStore.get for the store instead of keeping one
     * instance in a field.
     */
    private val store get() = ScheduleStore.get(ctx)

    @Before fun setUp() {
        // WorkManager's test mode is set up first, so WorkManager calls made during the sync run
        // against it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        BackendStandIn.start()
        Settings.setPaired(ctx, true)
    }

    @After fun tearDown() {
        // ChatController's session is shared state, so it is cleared after every test.
        ChatController.clear()
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    @Test fun syncAppliesPullThenDropsWhatTheParentRemoved() {
        // startMinute 1260 and endMinute 420 make a window that crosses midnight; daysMask 127 has
        // all seven low bits set.
        BackendStandIn.setPullField("schedule", """{"id":3,"active":true,"startMinute":1260,"endMinute":420,"daysMask":127}""")
        BackendStandIn.setPullField("budgets", """[{"packageName":"com.game","dailyMinutes":30}]""")
        BackendStandIn.setPullField(
            "alarms",
            """[{"id":9,"label":"School","timeMinute":420,"daysMask":31,"enabled":true,"vibrate":true,"snoozeMinutes":5}]""",
        )
        BackendStandIn.setPullField("quizzes", """[{"assignmentId":11,"quizId":2,"title":"Maths"}]""")
        BackendStandIn.setPullField("cartoons", """[{"id":21,"title":"Toons"}]""")
        BackendStandIn.openChat(31, mandatory = true)
        // Queues lock_now with minutes sent as the string "5"; after the sync, lockUntil must lie
        // in the future and the custom message must read Dinner.
        BackendStandIn.queueCommand("lock_now", """{"minutes":"5","message":"Dinner"}""")

        // offMain runs the suspending sync on IO while this thread keeps idling the main looper,
        // so any Dispatchers.Main step inside the sync can complete.
        offMain { SyncWorker.syncOnce(ctx) }

        runBlocking {
            assertEquals(1260, store.scheduleDao().first()?.startMinute)
            assertEquals(listOf("com.game"), store.budgetDao().all().map { it.packageName })
            assertEquals(listOf(9L), store.alarmDao().all().map { it.id })
            assertEquals(listOf(11L), store.quizDao().assignments().map { it.assignmentId })
            val state = store.deviceStateDao().get()!!
            assertEquals("Dinner", state.customMessage)
            // Only checks that lockUntil is later than now, not that it is exactly five minutes
            // ahead.
            assertTrue(state.lockUntil > System.currentTimeMillis())
        }
        assertEquals(ChatController.Session(31, mandatory = true), ChatController.session.value)
        assertNotNull(CartoonStore.get(ctx, 21))
        // The first sync must upload the installed apps exactly once.
        assertEquals(1, BackendStandIn.uploads("installed_apps").size)

        // With schedule and budgets set to null, the next sync must delete the local schedule row
        // and empty the budget list.
        BackendStandIn.setPullField("schedule", null)
        BackendStandIn.setPullField("budgets", null)
        offMain { SyncWorker.syncOnce(ctx) }
        runBlocking {
            assertNull(store.scheduleDao().first())
            assertTrue(store.budgetDao().all().isEmpty())
        }
        // The installed apps go up once a day.
        assertEquals(1, BackendStandIn.uploads("installed_apps").size)
    }

    @Test fun updateGateAndContentFilterFollowThePull() {
        // The offered versionCode 5 is what UpdateState must hold after the sync.
        BackendStandIn.setPullField(
            "latestRelease",
            """{"versionCode":5,"versionName":"2.0","downloadUrl":"http://127.0.0.1:8787/media/app.apk","sha256":"ab"}""",
        )
        // The upstreamDns value set here must come back as an extra on the started VPN service
        // intent.
        BackendStandIn.setPullField(
            "contentFilter",
            """{"enabled":true,"blockAdult":true,"blockGambling":true,"blockSocial":false,"upstreamDns":"127.0.0.53"}""",
        )
        offMain { SyncWorker.syncOnce(ctx) }
        assertEquals(5, UpdateState.get(ctx)?.versionCode)
        assertTrue(Settings.contentFilterEnabled(ctx))
        // nextStartedService returns the earliest service start Robolectric recorded, so the VPN
        // start must be the first service started in this test.
        val vpn = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService
        assertEquals(BlocklistVpnService::class.java.name, vpn.component?.className)
        assertEquals("127.0.0.53", vpn.getStringExtra(BlocklistVpnService.EXTRA_UPSTREAM_DNS))

        // The parent skipped that version: no longer required.
        BackendStandIn.setPullField("skippedUpdateVersionCode", "5")
        // A second sync, with skippedUpdateVersionCode equal to the offered versionCode 5, must
        // clear UpdateState to null.
        offMain { SyncWorker.syncOnce(ctx) }
        assertNull(UpdateState.get(ctx))
    }

    @Test fun unpairedDeviceDoesNotPull() {
        // Overrides the paired flag that setUp turned on.
        Settings.setPaired(ctx, false)
        // The pull is also made to fail with 500; the only check is that no installed-apps upload
        // is recorded.
        BackendStandIn.failWith("/api/pull", 500)
        offMain { SyncWorker.syncOnce(ctx) }
        assertTrue(BackendStandIn.uploads("installed_apps").isEmpty())
    }
}
