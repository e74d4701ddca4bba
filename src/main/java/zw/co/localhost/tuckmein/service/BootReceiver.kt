package zw.co.localhost.tuckmein.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import zw.co.localhost.tuckmein.alarm.AlarmScheduler
import zw.co.localhost.tuckmein.schedule.BedtimeScheduler
import zw.co.localhost.tuckmein.schedule.ScheduleStore

/**
 * Re-arms alarms and restarts the enforcement service when the broadcast
 * arrives. Stored alarms are read back from the database and rescheduled.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Bedtime is re-armed first, synchronously, before the
        // database-backed alarms.
        BedtimeScheduler.rearmAll(context)

        // goAsync keeps the broadcast alive after onReceive returns, so the database read can
        // finish off the main thread.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val ids = ScheduleStore.get(context).alarmDao().all().map { it.id }
                AlarmScheduler.rescheduleAll(context, ids)
            } finally {
                // Runs in finally so the broadcast is released even when the read or rescheduling
                // throws.
                pending.finish()
            }
        }
        context.startForegroundService(
            Intent(context, EnforcementService::class.java),
        )
    }
}
