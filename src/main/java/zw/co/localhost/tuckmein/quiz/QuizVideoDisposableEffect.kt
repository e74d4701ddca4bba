package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

/** On dispose: drop the media player, stop playback and leave fullscreen if it showed this video. */
@Composable
internal fun QuizVideoDisposableEffect(
    mediaPlayer: Array<MediaPlayer?>,
    activity: QuizActivity,
    m: QuizMediaRef,
    player: MutableState<VideoView?>,
) {
    // Keyed on the media id, so a new video disposes the previous one's effect first.
    DisposableEffect(m.mediaId) {
        onDispose {
            mediaPlayer[0] = null
            player.value?.stopPlayback()
            // Fullscreen is cleared only if it still points at this video.
            if (activity.fullscreenVideo == m.mediaId) {
                activity.fullscreenVideo = null
            }
        }
    }
}
