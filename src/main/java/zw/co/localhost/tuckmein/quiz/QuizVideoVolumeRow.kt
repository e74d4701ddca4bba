/*
 * Draws a speaker button that shows or hides a gain slider. Both read the caller-owned gain state.
 * Each slider move writes that state and then pushes the gain to the player through
 * applyQuizVideoGain. Both states come from the caller, so their values are shared with it.
 */
package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Collapsible speaker + slider for quiz-video gain. */
@Composable
internal fun QuizVideoVolumeRow(
    showVolume: MutableState<Boolean>,
    gain: MutableFloatState,
    m: QuizMediaRef,
    mediaPlayer: Array<MediaPlayer?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is drawn from the current gain, so it follows the slider.
        IconButton(
            onClick = { showVolume.value = !showVolume.value },
            modifier = Modifier.size(40.dp),
        ) { VolumeIconContent(gain.floatValue) }
        if (showVolume.value) {
            // The slider uses its default 0 to 1 range; any value at or below zero is sent as
            // exactly 0f.
            Slider(
                value = gain.floatValue,
                onValueChange = { x ->
                    gain.floatValue = x
                    applyQuizVideoGain(m, mediaPlayer, if (gain.floatValue <= 0f) 0f else gain.floatValue)
                },
                modifier = Modifier.width(140.dp).padding(end = 12.dp),
            )
        }
    }
}
