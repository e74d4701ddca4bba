/*
 * Click action that flips the show-volume state by writing back the negation of its current value.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.MutableState

private class QuizVideoVolumeToggle(val showVolume: MutableState<Boolean>) : Function0<Unit>
{
	override fun invoke()
	{
		setShowVolume(showVolume, !getShowVolume(showVolume))
	}
}
