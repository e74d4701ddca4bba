package zw.co.localhost.tuckmein.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar
import java.util.concurrent.TimeUnit
import zw.co.localhost.tuckmein.schedule.AlarmEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore

/**
 * Registers the *next* firing of each enabled [AlarmEntity] with [AlarmManager.setAlarmClock],
 * falling back to [AlarmManager.setAndAllowWhileIdle] when exact alarms are not permitted.
 *
 * Each alarm is addressed by its row id, which is carried as an extra on the fire intent sent to
 * [AlarmReceiver]. [rescheduleAll] cancels the pending fires of all alarms, removes those outside
 * the keep set and sets the next fire for each enabled alarm.
 */
object AlarmScheduler {

    private const val TAG = "AlarmScheduler"
    private const val EXTRA_ID = "alarmId"

    suspend fun rescheduleAll(context: Context, keepIds: List<Long>) {
        val dao = ScheduleStore.get(context).alarmDao()
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel prior fires for all ids, those about to be dropped included...
        dao.all().forEach { am.cancel(pendingFire(context, it.id)) }
        // Drop anything no longer in the keep set.
        dao.deleteExcept(keepIds)
        // ...then schedule the enabled ones.
        dao.all().forEach { a ->
            if (!a.enabled) return@forEach
            val trigger = nextFiringMs(a) ?: return@forEach
            val show = pendingShow(context)
            val op = pendingFire(context, a.id)
            try {
                am.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, show), op)
                Log.i(TAG, "scheduled alarm #${a.id} (${a.label}) at $trigger")
            } catch (se: SecurityException) {
                Log.w(TAG, "exact-alarm denied for #${a.id}; falling back: $se")
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, op)
            }
        }
    }

    /** Schedules the alarm to fire again [snoozeMinutes] from now; the row and its enabled/days
     * mask are left alone. */
    fun snooze(context: Context, alarm: AlarmEntity, snoozeMinutes: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val trigger = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(snoozeMinutes.toLong())
        val show = pendingShow(context)
        // Same intent and request code as in rescheduleAll, so this replaces the alarm's pending
        // regular fire until rescheduleAll runs again.
        val op = pendingFire(context, alarm.id)
        try {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, show), op)
        } catch (se: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, op)
        }
    }

    // --- next-trigger calculation ---------------------------------------------

    /** Scan days ahead for the next occurrence matching [AlarmEntity.daysMask]; return its epoch
     * ms. A daysMask of 0 means "fire daily at the configured time". */
    private fun nextFiringMs(a: AlarmEntity): Long? {
        val now = Calendar.getInstance()
        // timeMinute counts minutes from midnight, e.g. 450 gives 07:30.
        val hour = a.timeMinute / 60
        val minute = a.timeMinute % 60
        // Eight days, 0..7: offset 7 reaches the same weekday next week once today's time has
        // passed. The result is null only when daysMask is nonzero but has none of bits 0..6 set.
        for (offset in 0..7) {
            val cal = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Only today can already be past; a time equal to now is skipped too, so an alarm
            // never fires at the instant it is scheduled.
            if (offset == 0 && cal.timeInMillis <= now.timeInMillis) continue
            if (a.daysMask == 0) return cal.timeInMillis
            if ((a.daysMask and (1 shl dayOfWeekBit(cal))) != 0) return cal.timeInMillis
        }
        return null
    }

    /** Maps Calendar.DAY_OF_WEEK to its bit in the daysMask (Mon=0..Sun=6). */
    private fun dayOfWeekBit(cal: Calendar): Int = when (cal.get(Calendar.DAY_OF_WEEK)) {
        // Mon–Fri are bits 0–4, so a weekday mask is 31; Saturday plus Sunday is 96.
        Calendar.SUNDAY -> 6; Calendar.TUESDAY -> 1; Calendar.WEDNESDAY -> 2
        Calendar.THURSDAY -> 3; Calendar.FRIDAY -> 4; Calendar.SATURDAY -> 5
        else -> 0 /* MONDAY */
    }

    // --- intents --------------------------------------------------------------

    private fun pendingFire(context: Context, alarmId: Long): PendingIntent {
        val i = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_FIRE
            putExtra(EXTRA_ID, alarmId)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // API 31+ requires an explicit mutability flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        // request code per alarm id keeps each alarm's PendingIntent distinct
        return PendingIntent.getBroadcast(context, alarmId.toInt(), i, flags)
    }

    private fun pendingShow(context: Context): PendingIntent {
        // Show-intent of the alarm clock info: opens the ringing UI.
        val i = Intent(context, AlarmRingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        // Request code 0: every alarm shares one show intent and opens the same ringing screen.
        return PendingIntent.getActivity(context, 0, i, flags)
    }

    /** Extract the alarm id a fire intent carried ([pendingFire] sets it). */
    fun extractId(intent: Intent): Long = intent.getLongExtra(EXTRA_ID, -1L)
}
