/*
 * Flips the showVolume flag on each call, so repeated calls alternate it between true and false.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.runtime.MutableState

private class VolumeToggleAction(
    private val showVolume: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showVolume.value = !showVolume.value
    }
}
