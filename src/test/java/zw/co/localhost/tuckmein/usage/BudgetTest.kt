/*
 * Calls UsageTracker.evaluateBudgets directly against seeded budgets, usage rows and app
 * approvals, then reads the lock overlay's reason after each foreground change. use() adds an
 * ACTIVITY_RESUMED event for a package, runs an evaluation, idles the looper so any overlay change
 * lands, and returns shownReason. setUp resets the JVM-wide ScheduleStore, grants the overlay
 * permission and hides any overlay, so each test starts uncovered.
 */
package zw.co.localhost.tuckmein.usage

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.net.CommandDispatcher
import zw.co.localhost.tuckmein.quiz.QuizScheduler
import zw.co.localhost.tuckmein.schedule.AppApprovalEntity
import zw.co.localhost.tuckmein.schedule.AppBudget
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.UsageToday
import zw.co.localhost.tuckmein.schedule.resetScheduleStore

@RunWith(RobolectricTestRunner::class)
class BudgetTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Starts 10 seconds in the past and goes up by one millisecond per event. Each use() therefore
     * makes its package the most recent foreground app, while still stamping it in the past.
     */
    private var clock = System.currentTimeMillis() - 10_000

    @Before fun setUp() {
        resetScheduleStore()
        ShadowSettings.setCanDrawOverlays(true)
        LockOverlay.hide(ctx)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** [pkg] comes to the foreground, then its time is evaluated. */
    private fun use(pkg: String): LockOverlay.Reason? {
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(clock++)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build(),
        )
        runBlocking { UsageTracker.evaluateBudgets(ctx) }
        idle()
        return LockOverlay.shownReason
    }

    @Test fun spentBudgetAndUnapprovedAppAreCoveredOthersNot() {
        val store = ScheduleStore.get(ctx)
        // Usage rows stored under this day key count as today's usage.
        val today = QuizScheduler.dayKey(System.currentTimeMillis())
        runBlocking {
            // The game has 10 minutes with 600 used, a spent budget. Chess has a 0-minute budget
            // with 6_000 used, and the test expects it to stay uncovered. The 2000-01-01 row is an
            // old day.
            store.budgetDao().upsert(AppBudget("com.example.game", dailyMinutes = 10))
            store.budgetDao().upsert(AppBudget("com.example.chess", dailyMinutes = 0))
            store.usageDao().upsert(UsageToday("com.example.game", today, 600))
            store.usageDao().upsert(UsageToday("com.example.chess", today, 6_000))
            store.usageDao().upsert(UsageToday("com.example.game", "2000-01-01", 5))
            store.appApprovalDao().upsertAll(listOf(AppApprovalEntity("com.example.new", AppApprovalEntity.STATUS_PENDING)))
        }
        assertNull(use("com.example.other"))
        assertNull(use("com.example.chess"))
        assertEquals(LockOverlay.Reason.BUDGET, use("com.example.game"))
        // After an evaluation, the test expects the usage row from the old day to be gone.
        assertNull(runBlocking { store.usageDao().row("com.example.game", "2000-01-01") })

        // Hiding first makes the next reason come only from evaluating the pending app, which is
        // covered with BUDGET too.
        LockOverlay.hide(ctx)
        assertEquals(LockOverlay.Reason.BUDGET, use("com.example.new"))
    }

    @Test fun approvedExtensionLiftsTheBudgetCoverButNotABlock() {
        val store = ScheduleStore.get(ctx)
        runBlocking {
            store.budgetDao().upsert(AppBudget("com.example.game", dailyMinutes = 60))
            // 3_600 used against a 60-minute budget leaves the game exactly spent.
            store.usageDao().upsert(UsageToday("com.example.game", QuizScheduler.dayKey(System.currentTimeMillis()), 3_600))
            store.appApprovalDao().upsertAll(listOf(AppApprovalEntity("com.example.new", AppApprovalEntity.STATUS_BLOCKED)))
        }
        assertEquals(LockOverlay.Reason.BUDGET, use("com.example.game"))

        // A 20-minute extension sent through CommandDispatcher must uncover the game while the
        // blocked app stays covered.
        runBlocking { CommandDispatcher.apply(ctx, "approve_extension", mapOf("minutes" to "20")) }
        LockOverlay.hide(ctx)
        assertNull(use("com.example.game"))
        assertEquals(LockOverlay.Reason.BUDGET, use("com.example.new"))
    }
}
