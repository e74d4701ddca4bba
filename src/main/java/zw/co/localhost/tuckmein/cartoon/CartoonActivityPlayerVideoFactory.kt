package zw.co.localhost.tuckmein.cartoon

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import zw.co.localhost.tuckmein.net.CartoonEventBody
import zw.co.localhost.tuckmein.ui.videoAspect

/**
 * AndroidView factory. It builds the VideoView, publishes it through viewState, and shares the
 * prepared MediaPlayer in players[0].
 */
private class CartoonActivityDisplay_VideoAndroidView(
    val src: String?,
    val players: Array<MediaPlayer?>,
    val activity: CartoonActivity,
    val aspect: MutableState<Float>,
    val gain: MutableFloatState,
    val onEnd: () -> Unit,
    val failed: MutableState<Boolean>,
    val viewState: MutableState<VideoView?>
) : (Context) -> VideoView {
    override fun invoke(c: Context): VideoView {
        val vv = VideoView(c)
        vv.setMediaController(MediaController(c))

        vv.setOnPreparedListener { mp ->
            players[0] = mp
            // Adapt the player box to the clip's aspect ratio.
            aspect.value = videoAspect(mp)
            // Apply the restored / current volume.
            runCatching { mp.setVolume(gain.floatValue, gain.floatValue) }
            // Capture the real duration.
            activity.durationMs = mp.duration.toLong()
            // Resume from the saved position (ignore near-start/near-end values)
            val start = activity.watchedMs
            // Resume only after 0 and more than 2 s before the end. For example, a 60000 ms clip
            // resumes for 1..57999.
            if (start in 1..<activity.durationMs - 2000) {
                vv.seekTo(activity.watchedMs.toInt())
            }
            // Only start playback when the phone is unlocked.
            if (!CartoonManager.phoneLocked) {
                vv.start()
                activity.onStarted()
            }
        }
        vv.setOnCompletionListener {
            // Marks the clip fully watched only when a real duration was captured.
            if (activity.durationMs > 0) activity.watchedMs = activity.durationMs
            onEnd()
        }
        vv.setOnErrorListener { _, _, _ ->
            failed.value = true
            // Mark the cartoon removed locally and report the playback error.
            CartoonStore.update(activity, activity.offerId) { it.copy(status = "removed") }
            CartoonManager.report(
                activity,
                activity.offerId,
                CartoonEventBody("removed", reason = "playback_error")
            )
            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog.
            true
        }

        if (src!!.startsWith("content://")) {
            vv.setVideoURI(Uri.parse(src))
        } else {
            vv.setVideoPath(src)
        }
        viewState.value = vv
        return vv
    }
}
