/*
 * Shows a white volume-off icon when the gain is zero or below, and a volume-up icon otherwise.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color

@Composable
private fun QuizVideoVolumeIcon(gain: MutableFloatState)
{
	// Both icons share the description Volume.
	Icon(if (getGain(gain) <= 0f) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "Volume", tint = Color.White)
}
