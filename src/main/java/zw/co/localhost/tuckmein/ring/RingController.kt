package zw.co.localhost.tuckmein.ring

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Plays "find my kid" sound + vibrates. Single source of truth for the whole
 * app — call [start] to begin, [stop] to silence.
 *
 * Player + vibrator are owned by the controller, not a specific Context, so a
 * second [start] call doesn't pile up MediaPlayer instances.
 */
object RingController {

    private const val TAG = "RingController"
    private const val MIN_SECONDS = 5
    private const val MAX_SECONDS = 120

    @Volatile private var player: MediaPlayer? = null
    @Volatile private var vibrator: Vibrator? = null
    @Volatile private var stopAt: Long = 0L
    /** Alarm volume from before the ring in flight, until its auto-stop puts it back. */
    @Volatile private var volumeBefore: Int? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * Begin ringing for [seconds], clamped to [MIN_SECONDS]..[MAX_SECONDS]; [vibrate] false
     * leaves the vibrator still (an alarm set without vibration).
     */
    fun start(context: Context, seconds: Int, vibrate: Boolean = true) {
        // For example, 2 becomes 5 and 300 becomes 120.
        val target = seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)
        stop()  // dispose anything still in flight

        val appCtx = context.applicationContext
        // 1. Ring with alarm usage, looping.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Returns before volume or vibration are touched, so there is nothing to undo.
        if (uri == null) {
            Log.w(TAG, "no ringtone uri available")
            return
        }

        val mp = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            isLooping = true
            try {
                setDataSource(appCtx, uri)
                prepare()
            } catch (t: Throwable) {
                Log.e(TAG, "MediaPlayer.prepare failed", t)
                release()
                // apply is inline, so this return leaves start: player stays null and the volume
                // is unchanged.
                return
            }
        }
        // Boost alarm-stream volume to max for the duration of the ring. The
        // previous volume is restored when the auto-stop fires.
        val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // Read before raising the volume so the delayed task can put it back; a ring still in
        // flight keeps the level from before it.
        val pre = volumeBefore ?: am.getStreamVolume(AudioManager.STREAM_ALARM)
        volumeBefore = pre
        try {
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                max,
                0,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "raise alarm volume failed", t)
        }
        mp.start()
        // Assigned only after playback starts, so a stop() before this line sees no player.
        player = mp

        // 2. Vibration — 0.6s on, 0.4s off, repeats.
        stopAt = System.currentTimeMillis() + target * 1000L
        val v = if (vibrate) vibratorFor(appCtx) else null
        vibrator = v
        try {
            // The leading 0 is the initial delay. Repeat index 0 loops the whole pattern until
            // cancel().
            val waveform = longArrayOf(0L, 600L, 400L)
            v?.vibrate(VibrationEffect.createWaveform(waveform, 0))
        } catch (t: Throwable) {
            Log.w(TAG, "vibrate failed", t)
        }

        // 3. Auto-stop after [target] seconds, then restore alarm volume. It replaces the auto-stop
        // of an earlier ring still in flight.
        main.removeCallbacksAndMessages(null)
        main.postDelayed({
            stop()
            // Restores the volume from before the ring, after playback has stopped.
            try { am.setStreamVolume(AudioManager.STREAM_ALARM, pre, 0) } catch (_: Throwable) {}
            volumeBefore = null
        }, target * 1000L)
    }

    /**
     * Can be called when nothing is ringing. Each release step catches its own failure so the rest
     * still run.
     */
    fun stop() {
        player?.let {
            try { if (it.isPlaying) it.stop() } catch (_: Throwable) {}
            try { it.release() } catch (_: Throwable) {}
        }
        player = null
        try { vibrator?.cancel() } catch (_: Throwable) {}
        vibrator = null
        stopAt = 0L
    }

    @Suppress("DEPRECATION")
    private fun vibratorFor(context: Context): Vibrator? = try {
        // VibratorManager exists only from API 31. Older devices use the deprecated
        // VIBRATOR_SERVICE, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Throwable) { null }
}
