package zw.co.localhost.tuckmein.alarm

import android.app.AlarmManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.schedule.AlarmEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.resetScheduleStore

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val alarm = AlarmEntity(7, "School", 7 * 60, 0, enabled = true, vibrate = false, snoozeMinutes = 9)

    @Before fun setUp() = resetScheduleStore()

    @Test fun alarmFiresRingsSnoozesAndIgnoresADeletedOne() {
        val dao = ScheduleStore.get(ctx).alarmDao()
        runBlocking { dao.upsert(alarm); AlarmScheduler.rescheduleAll(ctx, listOf(alarm.id)) }
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val fire = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent

        AlarmReceiver().onReceive(ctx, fire)
        assertEquals(alarm, AlarmRingActivity.ringing)
        assertEquals(AlarmRingActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
        assertEquals(1, alarms.scheduledAlarms.size)

        val controller = Robolectric.buildActivity(AlarmRingActivity::class.java).setup()
        val screen = controller.get()
        val t0 = System.currentTimeMillis()
        screen.snooze()
        assertTrue(screen.isFinishing)
        assertNull(AlarmRingActivity.ringing)
        val next = alarms.scheduledAlarms.single().triggerAtTime
        assertTrue(next in t0 + 9 * 60_000..System.currentTimeMillis() + 9 * 60_000)
        controller.pause().stop().destroy()

        runBlocking { dao.delete(alarm.id) }
        AlarmReceiver().onReceive(ctx, fire)
        assertNull(AlarmRingActivity.ringing)
        assertNull(shadowOf(ctx).nextStartedActivity)

        // Dropping the alarm from the keep set also cancels the fire it still had.
        runBlocking { dao.upsert(alarm); AlarmScheduler.rescheduleAll(ctx, emptyList()) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
