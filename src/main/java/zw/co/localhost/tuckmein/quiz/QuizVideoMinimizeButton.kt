/*
 * Draws a 40dp white full-screen-exit icon button whose clicks are handled by
 * QuizVideoMinimizeAction.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import android.widget.VideoView

@Composable
internal fun QuizVideoMinimizeButton(m: QuizMediaRef, activity: QuizActivity, player: MutableState<VideoView?>, paused: MutableState<Boolean>)
{
	// The action object is rebuilt on each recomposition from the current media, activity, player
	// and paused state, and the 28dp icon sits inside the 40dp button.
	IconButton(QuizVideoMinimizeAction(m, activity, player, paused), modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.FullscreenExit, contentDescription = "Minimise media", modifier = Modifier.size(28.dp), tint = Color.White) }
}
