package zw.co.localhost.tuckmein.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking
import zw.co.localhost.tuckmein.ring.RingController
import zw.co.localhost.tuckmein.schedule.ScheduleStore

/**
 * Fires a stored alarm: rings it, opens [AlarmRingActivity] and arms its next firing.
 * Ids that no longer exist are ignored.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_FIRE) return
        // runBlocking holds the receiver's thread until the database work has finished.
        runBlocking {
            val dao = ScheduleStore.get(context).alarmDao()
            val alarm = dao.byId(AlarmScheduler.extractId(intent)) ?: return@runBlocking
            AlarmRingActivity.ringing = alarm
            RingController.start(context, RING_SECONDS, alarm.vibrate)
            runCatching {
                context.startActivity(
                    Intent(context, AlarmRingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            AlarmScheduler.rescheduleAll(context, dao.all().map { it.id })
        }
    }

    companion object {
        const val ACTION_FIRE = "zw.co.localhost.tuckmein.ALARM_FIRE"
        /** RingController's longest ring. */
        private const val RING_SECONDS = 120
    }
}
