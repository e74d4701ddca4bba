/*
 * Runs EnforcementService under Robolectric and checks which reason the lock overlay ends up
 * showing after each test seeds the schedule store, device state, usage events or update state.
 * setUp resets the JVM-wide ScheduleStore and hides the overlay. tickUntil then creates the
 * service once and turns the main looper until the overlay's shownReason matches, or fails after
 * 15 seconds. LockOverlay keeps its state across tests, so hiding it in setUp and waiting in
 * tearDown is what keeps one test's reason from leaking into the next.
 */
package zw.co.localhost.tuckmein.service

import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import zw.co.localhost.tuckmein.admin.AdminReceiver
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.lock.LockOverlay.Reason
import zw.co.localhost.tuckmein.net.LatestReleaseDto
import zw.co.localhost.tuckmein.schedule.AppBudget
import zw.co.localhost.tuckmein.schedule.DeviceState
import zw.co.localhost.tuckmein.schedule.Schedule
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.bedtimeAroundNow
import zw.co.localhost.tuckmein.schedule.resetScheduleStore
import zw.co.localhost.tuckmein.update.UpdateState

/** What one tick of the running service decides, as it reaches the lock overlay. */
@RunWith(RobolectricTestRunner::class)
class EnforcementServiceTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, not a stored value: each read calls ScheduleStore.get. The test therefore
     * sees the database reopened after resetScheduleStore in setUp, not one captured when the
     * class was constructed.
     */
    private val store get() = ScheduleStore.get(ctx)
    /**
     * Null until the first tickUntil. Later calls in the same test reuse the running service
     * instead of creating a second one.
     */
    private var service: ServiceController<EnforcementService>? = null

    @Before fun setUp() {
        resetScheduleStore()
        // Gives any WorkManager use during a tick a test instance to work with.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Grants the overlay permission, so a tick is able to add the overlay window at all.
        ShadowSettings.setCanDrawOverlays(true)
        LockOverlay.hide(ctx)
        idle()
    }

    @After fun tearDown() {
        service?.destroy()
        // A tick still under way ends before the next test touches the overlay.
        Thread.sleep(300)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the service once (its first tick runs at once) and turns the main looper until [done]. */
    private fun tickUntil(done: () -> Boolean) {
        if (service == null) service = Robolectric.buildService(EnforcementService::class.java).create()
        // The deadline is 15_000 ms. Sleeping 20 ms between looper turns gives the service's work
        // off the main thread time to post its result.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no tick reached the overlay" }
            idle()
            Thread.sleep(20)
        }
    }

    private fun foreground(pkg: String) {
        val usage = ctx.getSystemService(UsageStatsManager::class.java)
        // The event is stamped one second in the past, so it is already over when the next tick
        // reads recent usage.
        shadowOf(usage).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setTimeStamp(System.currentTimeMillis() - 1_000)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build(),
        )
    }

    @Test fun bedtimeWindowShowsBedtime() {
        // bedtimeAroundNow covers the current minute on every day (mask 0x7F), so the first tick
        // falls inside the window.
        runBlocking { store.scheduleDao().upsert(bedtimeAroundNow()) }
        tickUntil { LockOverlay.shownReason == Reason.BEDTIME }
    }

    @Test fun forcedLockCallsLockNowOncePerDeadline() {
        // Makes AdminReceiver an active admin, which the forced lock needs before it can lock the
        // device.
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(ctx, AdminReceiver::class.java))
        // lockUntil is 600_000 ms, ten minutes, ahead.
        runBlocking { store.deviceStateDao().upsert(DeviceState(lockUntil = System.currentTimeMillis() + 600_000)) }
        val keyguard = ctx.getSystemService(KeyguardManager::class.java)!!
        tickUntil { LockOverlay.shownReason == Reason.FORCED }
        // A locked Robolectric keyguard is how the lockNow call shows up in this test.
        assertTrue(keyguard.isKeyguardLocked)

        // The test unlocks and hides by hand, then waits for FORCED again. The keyguard staying
        // unlocked proves the second tick, with the same lockUntil, did not lock the device again.
        shadowOf(keyguard).setKeyguardLocked(false)
        LockOverlay.hide(ctx)
        idle()
        tickUntil { LockOverlay.shownReason == Reason.FORCED } // the next tick, same deadline
        assertFalse(keyguard.isKeyguardLocked)
    }

    @Test fun extensionLiftsBedtime() {
        runBlocking {
            store.scheduleDao().upsert(bedtimeAroundNow())
            // unlockUntil ten minutes ahead is an extension, expected to override the bedtime
            // window that covers now.
            store.deviceStateDao().upsert(DeviceState(unlockUntil = System.currentTimeMillis() + 600_000))
        }
        // Showing BEDTIME first means the wait for null can only pass once a tick hides the
        // overlay.
        LockOverlay.show(ctx, 0L, Reason.BEDTIME)
        idle()
        assertEquals(Reason.BEDTIME, LockOverlay.shownReason)
        tickUntil { LockOverlay.shownReason == null }
    }

    @Test fun allowlistCoversAnAppNotAllowed() {
        runBlocking {
            // The schedule is inactive with no days, so only allowlistMode matters. The AppBudget
            // marked allowlistOnly is the one allowed app.
            store.scheduleDao().upsert(Schedule(id = 1, active = false, startMinute = 0, endMinute = 0, daysMask = 0, allowlistMode = true))
            store.budgetDao().upsert(AppBudget("com.example.reader", 0, allowlistOnly = true))
        }
        foreground("com.example.game")
        tickUntil { LockOverlay.shownReason == Reason.ALLOWLIST }
    }

    @Test fun allowlistLeavesAnAllowedAppUncovered() {
        runBlocking {
            store.scheduleDao().upsert(Schedule(id = 1, active = false, startMinute = 0, endMinute = 0, daysMask = 0, allowlistMode = true))
            store.budgetDao().upsert(AppBudget("com.example.reader", 0, allowlistOnly = true))
        }
        foreground("com.example.reader")
        // The overlay is shown beforehand, so reaching null proves a tick removed it for the
        // allowed reader.
        LockOverlay.show(ctx, 0L, Reason.ALLOWLIST)
        idle()
        tickUntil { LockOverlay.shownReason == null }
    }

    @Test fun pendingUpdateCoversTheScreenNamingTheVersion() {
        UpdateState.set(ctx, LatestReleaseDto(7, "1.7", "http://127.0.0.1:8787/app.apk", "00"))
        tickUntil { LockOverlay.shownReason == Reason.UPDATE_REQUIRED }
        // Collects the text of each direct TextView child of every root view added through the
        // shadowed WindowManager. The assertion message lists those texts.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
        val texts = windows.views.flatMap { (it as android.view.ViewGroup).children.filterIsInstance<TextView>().map { t -> t.text.toString() } }
        assertTrue(texts.toString(), texts.any { "1.7" in it })
    }
}
