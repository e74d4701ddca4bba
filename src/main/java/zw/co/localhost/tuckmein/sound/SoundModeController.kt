package zw.co.localhost.tuckmein.sound

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Applies a sound mode and (for the non-normal modes) schedules a
 * self-revert alarm so the setting cannot persist indefinitely. All
 * methods are best-effort: if a required permission is missing the
 * controller logs a warning and returns rather than throwing.
 */
object SoundModeController {

    private const val TAG = "SoundModeController"
    /**
     * A fixed request code makes every revert PendingIntent match, so cancel and reschedule
     * replace one alarm instead of stacking several.
     */
    private const val REVERT_REQUEST_CODE = 21365

    fun apply(context: Context, mode: String, durationMinutes: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Pre-check: DND policy access is needed for every mode except normal.
        // If it has not been granted yet the parent must grant it in Setup.
        if (mode != "normal" && !nm.isNotificationPolicyAccessGranted) {
            Log.w(TAG, "DND access not granted — skipping $mode (parent must grant in Setup)")
            return
        }

        try {
            when (mode) {
                "silent" -> am.ringerMode = AudioManager.RINGER_MODE_SILENT
                "vibrate" -> am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                "dnd" -> nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
                "normal" -> {
                    // normal skips the access pre-check, so the DND filter below is cleared only
                    // when access exists.
                    am.ringerMode = AudioManager.RINGER_MODE_NORMAL
                    // Clear the DND override so notifications resume.
                    if (nm.isNotificationPolicyAccessGranted) {
                        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown sound mode: $mode")
                    return
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "sound mode change denied: $e")
            return
        }

        // Cancel any previous revert, then schedule a new one if needed.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Runs for every applied mode, including normal, so going back to normal also drops a
        // pending revert.
        alarmManager.cancel(revertPendingIntent(context))
        if (mode != "normal" && durationMinutes > 0) {
            // Example: 30 minutes puts triggerAt 1,800,000 ms from now; the L suffix keeps the
            // product in Long.
            val triggerAt = System.currentTimeMillis() + durationMinutes * 60_000L
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    revertPendingIntent(context),
                )
            } catch (e: SecurityException) {
                Log.w(TAG, "exact-alarm denied for sound revert: $e")
                // Inexact fallback when exact alarms are refused; the revert can fire later than
                // triggerAt.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAt, revertPendingIntent(context))
            }
        }
    }

    private fun revertPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, SoundRevertReceiver::class.java)
            .apply { action = SoundRevertReceiver.ACTION_REVERT }
        // From Android S a PendingIntent must declare mutability; UPDATE_CURRENT refreshes an
        // existing match.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_IMMUTABLE else 0)
        return PendingIntent.getBroadcast(context, REVERT_REQUEST_CODE, intent, flags)
    }
}
