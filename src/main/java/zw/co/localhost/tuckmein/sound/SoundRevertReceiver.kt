package zw.co.localhost.tuckmein.sound

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the timed revert alarm set by [SoundModeController] and
 * restores the phone to normal sound mode.
 */
class SoundRevertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores broadcasts without the revert action.
        if (intent.action != ACTION_REVERT) return
        // Normal with duration 0 schedules no new revert and cancels any remaining one.
        SoundModeController.apply(context, "normal", 0)
    }

    companion object {
        const val ACTION_REVERT = "zw.co.localhost.tuckmein.SOUND_REVERT"
    }
}
