/*
 * Runs one bedtime tick end to end. A schedule from bedtimeAroundNow is stored,
 * BedtimeScheduler.rearmAll sets an alarm, and the intent saved in that alarm's PendingIntent is
 * handed to TickReceiver directly. The test then expects a locked keyguard, LockOverlay showing
 * the stored message, another alarm scheduled and EnforcementService started.
 */
package zw.co.localhost.tuckmein.schedule

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import zw.co.localhost.tuckmein.admin.AdminReceiver
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.service.EnforcementService

@RunWith(RobolectricTestRunner::class)
class BedtimeTickTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        resetScheduleStore()
        // Grants overlay permission and makes AdminReceiver an active admin on the shadow
        // DevicePolicyManager before any tick runs.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(ctx, AdminReceiver::class.java))
    }

    @Test fun tickInsideBedtimeLocksShowsTheOverlayAndRearms() {
        runBlocking {
            val store = ScheduleStore.get(ctx)
            store.scheduleDao().upsert(bedtimeAroundNow())
            store.deviceStateDao().upsert(DeviceState(customMessage = "Lights out"))
        }
        BedtimeScheduler.rearmAll(ctx)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // The tick intent comes from the scheduled alarm's PendingIntent instead of being built by
        // hand, so the receiver gets exactly what rearmAll scheduled.
        val tick = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent

        BedtimeScheduler.TickReceiver().onReceive(ctx, tick)
        // Lets main-thread work queued during onReceive run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ctx.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        // The overlay reason must be UNKNOWN, while its message comes from the stored DeviceState.
        assertEquals(LockOverlay.Reason.UNKNOWN, LockOverlay.shownReason)
        assertEquals("Lights out", LockOverlay.customMessage)
        // After the tick, an alarm must still be scheduled.
        assertTrue(alarms.peekNextScheduledAlarm() != null)
        assertEquals(EnforcementService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }
}
