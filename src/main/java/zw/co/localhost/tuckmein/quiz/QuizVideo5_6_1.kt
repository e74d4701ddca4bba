package zw.co.localhost.tuckmein.quiz

import android.widget.VideoView
import androidx.compose.runtime.MutableState

/**
 * Click handler for the exit-fullscreen button that forwards to quizVideoMinimize.
 */
internal class QuizVideo5_6_1(val m: QuizMediaRef, val activity: QuizActivity, val playerDelegate: MutableState<VideoView?>, val pausedDelegate: MutableState<Boolean>) : Function0<Unit>
{
	override fun invoke()
	{
		quizVideoMinimize(m, activity, playerDelegate, pausedDelegate)
	}
}
