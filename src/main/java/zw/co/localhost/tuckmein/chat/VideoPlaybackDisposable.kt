/*
 * Ends video playback when its Compose effect is disposed, by clearing the shared player slot and
 * stopping whatever VideoView the state holds.
 */
package zw.co.localhost.tuckmein.chat

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VideoPlaybackDisposable(
    private val players: Array<MediaPlayer?>,
    private val viewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // After this, code that null-checks players[0] no longer reaches the old player.
        players[0] = null
        viewState.value?.stopPlayback()
    }
}
