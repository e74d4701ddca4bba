package zw.co.localhost.tuckmein.quiz

import android.widget.VideoView
import androidx.compose.runtime.MutableState

/**
 * Click handler for the exit-fullscreen button that forwards to quizVideoMinimize.
 */
internal class QuizVideoMinimizeAction(val m: QuizMediaRef, val activity: QuizActivity, val player: MutableState<VideoView?>, val paused: MutableState<Boolean>) : Function0<Unit>
{
	override fun invoke()
	{
		quizVideoMinimize(m, activity, player, paused)
	}
}
