/*
 * Runs the whole pairing path on Robolectric. PairingActivity gets a code that lands in Settings,
 * the test pairs that code on BackendStandIn, and the main looper is advanced by hand so that work
 * on the screen can react. Success shows as unique periodic SyncWorker work and Settings.isPaired.
 * Closing the screen first must leave the device unpaired, and a stopped BackendStandIn must leave
 * the cached code on screen next to an unreachable message.
 */
package zw.co.localhost.tuckmein.pair

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.net.SyncWorker
import zw.co.localhost.tuckmein.net.waitFor
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    @Test fun parentEntersShownCodeThenDevicePairsAndSyncs() {
        // Started inside each test rather than in setUp, because the last test needs
        // BackendStandIn stopped.
        BackendStandIn.start()
        ActivityScenario.launch(PairingActivity::class.java)
        waitFor { Settings.cachedPairingCode(ctx) != null }
        BackendStandIn.pair(Settings.cachedPairingCode(ctx)!!)
        // Advances the main looper's clock by 3 s, so main-thread callbacks posted with delays up
        // to that run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor(15_000) {
            // Pairing must result in unique work named SyncWorker.PERIODIC_WORK; up to 15 s are
            // allowed.
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncWorker.PERIODIC_WORK).get().isNotEmpty()
        }
        assertTrue(Settings.isPaired(ctx))
    }

    @Test fun leavingTheScreenStopsPolling() {
        BackendStandIn.start()
        val screen = ActivityScenario.launch(PairingActivity::class.java)
        waitFor { Settings.cachedPairingCode(ctx) != null }
        // The screen closes before the code is paired, so nothing the screen left running may
        // complete pairing.
        screen.close()
        BackendStandIn.pair(Settings.cachedPairingCode(ctx)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A real sleep followed by another idle gives background work time to finish and its
        // posted results a chance to run, yet isPaired must stay false.
        Thread.sleep(4_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Settings.isPaired(ctx))
    }

    @Test fun backendDownShowsCachedCodeAndUnreachable() {
        // Stopped before launch so the screen starts with BackendStandIn down; 482913 is cached
        // first so there is a code to show.
        BackendStandIn.stop()
        Settings.setCachedPairingCode(ctx, "482913")
        ActivityScenario.launch(PairingActivity::class.java)
        // A stale pooled connection fails only at OkHttp's 10 s read timeout.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Backend unreachable", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        "482913".forEach { compose.onNodeWithText(it.toString()).assertExists() }
    }
}
