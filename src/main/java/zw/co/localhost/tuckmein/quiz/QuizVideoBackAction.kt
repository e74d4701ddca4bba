package zw.co.localhost.tuckmein.quiz

import android.widget.VideoView
import androidx.compose.runtime.MutableState

/**
 * Callback that forwards to quizVideoMinimize with the captured media, activity and player state.
 */
internal class QuizVideoBackAction(private val m: QuizMediaRef, private val activity: QuizActivity, private val player: MutableState<VideoView?>, private val paused: MutableState<Boolean>) : Function0<Unit>
{
	override fun invoke()
	{
		quizVideoMinimize(m, activity, player, paused)
	}
}
