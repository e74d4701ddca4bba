/*
 * Supplies a DisposableEffect body that hands the shared player array and video view state to
 * PlayerDispose.
 */
package zw.co.localhost.tuckmein.cartoon

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class PlayerEffect(
    private val players: Array<MediaPlayer?>,
    private val view: MutableState<VideoView?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The scope argument goes unused, and the PlayerDispose object becomes the effect's result.
     */
    override fun invoke(scope: DisposableEffectScope) = PlayerDispose(players, view)
}
