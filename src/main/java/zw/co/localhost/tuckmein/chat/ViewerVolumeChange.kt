/*
 * Applies a new volume by storing it in the shared gain state, then setting both channels of the
 * player in slot 0.
 */
package zw.co.localhost.tuckmein.chat

import android.media.MediaPlayer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableFloatState

private class ViewerVolumeChange(
    private val players: Array<MediaPlayer?>,
    private val gain: MutableFloatState,
    private val scope: RowScope,
) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        gain.floatValue = volume
        // With no player the step is skipped, and setVolume errors are discarded, so gain keeps
        // the new value.
        players[0]?.let { p ->
            runCatching { p.setVolume(volume, volume) }
        }
    }
}
