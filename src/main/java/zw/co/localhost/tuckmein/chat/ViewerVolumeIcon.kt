/*
 * Shows a white speaker icon that follows the shared gain: a gain of 0 or below shows the muted
 * icon, and any positive value, such as 0.3, shows the sound icon.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color

@Composable
private fun ViewerVolumeIcon(gain: MutableFloatState) {
    // Reading floatValue during composition makes the icon recompose when the gain changes.
    Icon(
        imageVector = if (gain.floatValue <= 0f) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = "Volume",
        tint = Color.White,
    )
}
