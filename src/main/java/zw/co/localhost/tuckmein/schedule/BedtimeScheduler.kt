package zw.co.localhost.tuckmein.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import java.util.Calendar

import kotlinx.coroutines.runBlocking

import zw.co.localhost.tuckmein.admin.PolicyManager
import zw.co.localhost.tuckmein.control.Enforcement
import zw.co.localhost.tuckmein.control.EnforcementInputs
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.service.EnforcementService

/**
 * Decides whether "now" falls inside the bedtime window, and arms the
 * once-a-minute tick that re-applies the lock.
 */
object BedtimeScheduler {
    private const val ACTION_TICK =
        "zw.co.localhost.tuckmein.BEDTIME_TICK"

    /**
     * True if [now] falls into an active bedtime window. Handles the rollover
     * into the next morning by also evaluating yesterday's window.
     */
    fun isWithin(schedule: Schedule, now: Long): Boolean {
        // Returns early when neither flag is set.
        if (!schedule.active && !schedule.weekendActive) return false
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // For example, 21:15 gives 21 * 60 + 15 = 1275.
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        // Tonight: does today start a window we're currently in?
        activeWindow(schedule, cal)?.let { w ->
            if (w.startMinute <= w.endMinute) {
                // Same-day window (e.g. 09:00 → 10:00): straightforward.
                if (minuteOfDay in w.startMinute until w.endMinute) return true
            } else {
                // Overnight window (e.g. 20:30 → 06:30): inside if after the
                // start; its morning part is tomorrow's, so this morning is checked below.
                if (minuteOfDay >= w.startMinute) return true
            }
        }

        // Yesterday's overnight window still running this morning?
        val yesterday = cal.clone() as Calendar
        // Steps back one day so the tail of last night's window still counts; with 20:30 to 06:30,
        // 05:00 is inside.
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        activeWindow(schedule, yesterday)?.let { w ->
            if (w.endMinute <= w.startMinute && minuteOfDay < w.endMinute) return true
        }
        return false
    }

    /**
     * Arms an alarm one minute ahead that delivers [ACTION_TICK] to
     * [TickReceiver]; exact when allowed, inexact otherwise.
     */
    fun rearmAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A fixed request code of 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
        // time, so re-arming replaces the pending alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(
            context,
            1,
            Intent(context, TickReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Each tick re-arms the next one, so ticks continue a minute apart.
        val triggerAt = System.currentTimeMillis() + 60_000L
        // On Android 12 and later, exact alarms need permission; without it, set() may fire late
        // or be batched with other alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // fall back to an inexact alarm
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            return
        }
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    /**
     * Re-decides enforcement on every tick and locks if needed, then re-arms
     * the next tick and starts [EnforcementService].
     */
    class TickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_TICK) return
            // runBlocking holds the receiver's thread until the database reads and any lock have
            // finished.
            runBlocking {
                val store = ScheduleStore.get(context)
                val now = System.currentTimeMillis()
                val decision = store.scheduleDao().first().let { schedule ->
                    val state = store.deviceStateDao().get() ?: DeviceState.EMPTY
                    Enforcement.decide(EnforcementInputs(now, schedule, state))
                }
                if (decision.locked) {
                    PolicyManager.lockNow(context)
                    LockOverlay.customMessage = decision.customMessage
                    LockOverlay.show(context, decision.unlockAt)
                }
            }
            // Re-arm for the next minute, then bump the service.
            rearmAll(context)
            // Runs after every tick, locked or not; startForegroundService requires the service to
            // call startForeground promptly.
            context.startForegroundService(
                Intent(context, EnforcementService::class.java),
            )
        }
    }
}
