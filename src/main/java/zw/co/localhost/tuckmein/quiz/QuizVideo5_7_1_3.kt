package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState

private class QuizVideo5_7_1_3(val m: QuizMediaRef, val mediaPlayer: Array<MediaPlayer?>, val gainDelegate: MutableFloatState) : Function1<Float, Unit>
{
	override fun invoke(p1: Float)
	{
		setGain(gainDelegate, p1)
		// The gain is saved even when muted, and a player that is not prepared yet is skipped.
		if (!m.muted) runCatching { mediaPlayer[0]?.setVolume(p1, p1) }
	}


}
