package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.MutableState

private class QuizVideo5_7_1_1_1(val showVolumeDelegate: MutableState<Boolean>) : Function0<Unit>
{
	override fun invoke()
	{
		// Reads and then writes, so each call flips whatever the current state is.
		setShowVolume(showVolumeDelegate, !getShowVolume(showVolumeDelegate))
	}
}
