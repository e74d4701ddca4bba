package zw.co.localhost.tuckmein.quiz

import android.widget.VideoView
import androidx.compose.runtime.MutableState

/**
 * Callback that forwards to quizVideoMinimize with the captured media, activity and player state.
 */
internal class QuizVideo3(private val m: QuizMediaRef, private val activity: QuizActivity, private val playerDelegate: MutableState<VideoView?>, private val pausedDelegate: MutableState<Boolean>) : Function0<Unit>
{
	override fun invoke()
	{
		quizVideoMinimize(m, activity, playerDelegate, pausedDelegate)
	}
}
