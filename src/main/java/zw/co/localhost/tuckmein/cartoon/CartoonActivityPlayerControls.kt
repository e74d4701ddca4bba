package zw.co.localhost.tuckmein.cartoon

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * players[0] is null before prepare and after dispose. Slider changes then only update gain, which
 * the prepared listener applies later.
 */
@Composable
private fun CartoonActivityDisplay_ColumnScope(
    showVolume: MutableState<Boolean>,
    gain: MutableFloatState,
    players: Array<MediaPlayer?>
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Volume control — the button toggles a slider that drives live player gain
        IconButton(onClick = { showVolume.value = !showVolume.value }) {
            // A gain of zero or below shows the muted icon.
            Icon(
                imageVector = if (gain.floatValue <= 0f) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Volume",
                tint = Color.White
            )
        }
        if (showVolume.value) {
            // The slider's default 0..1 range matches the MediaPlayer volume scale.
            Slider(
                value = gain.floatValue,
                onValueChange = {
                    gain.floatValue = it
                    players[0]?.let { p -> runCatching { p.setVolume(it, it) } }
                },
                modifier = Modifier
                    .width(150.dp)
                    .padding(end = 12.dp)
            )
        }
    }
}
