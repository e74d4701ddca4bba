/*
 * Cleans up video when a Compose DisposableEffect ends: it empties the shared player slot, then
 * stops the held view.
 */
package zw.co.localhost.tuckmein.cartoon

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PlayerDispose(
    val players: Array<MediaPlayer?>,
    val viewState: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Only slot 0 is cleared; the stop below does nothing if no view is held.
        players[0] = null
        viewState.value?.stopPlayback()
    }
}
