package zw.co.localhost.tuckmein.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Width-to-height ratio of the loaded video, or 16:9 when its size is not known. */
fun videoAspect(mp: MediaPlayer): Float {
    // A read that throws counts as 0, so a player with no known size gives 16:9 instead of a
    // ratio; 1920x1080 gives about 1.78.
    val w = runCatching { mp.videoWidth }.getOrDefault(0)
    val h = runCatching { mp.videoHeight }.getOrDefault(0)
    return if (w > 0 && h > 0) w.toFloat() / h else 16f / 9f
}

/**
 * Full-screen + auto-rotate to match a playing video, restoring an unspecified
 * orientation and shown bars once it becomes inactive or leaves the composition.
 */
@Composable
fun VideoFullscreenEffect(activity: Activity?, active: Boolean, aspect: Float?) {
    val act = activity ?: return
    // Keyed on active, so turning it off disposes this effect and restores the bars and
    // orientation.
    DisposableEffect(act, active) {
        if (active) {
            val controller = WindowCompat.getInsetsController(act.window, act.window.decorView)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            onDispose {
                controller.show(WindowInsetsCompat.Type.systemBars())
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        } else {
            // Nothing was changed while inactive, so there is nothing to restore.
            onDispose { }
        }
    }
    // Kept apart from the bar effect so a new aspect only re-picks orientation without hiding the
    // bars again.
    LaunchedEffect(act, active, aspect) {
        if (active && aspect != null) {
            // Only wider-than-tall picks landscape; a square video (aspect 1.0) stays portrait.
            act.requestedOrientation =
                if (aspect > 1f) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }
}
