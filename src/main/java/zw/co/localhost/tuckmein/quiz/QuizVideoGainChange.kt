package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState

private class QuizVideoGainChange(val m: QuizMediaRef, val mediaPlayer: Array<MediaPlayer?>, val gain: MutableFloatState) : Function1<Float, Unit>
{
	override fun invoke(value: Float)
	{
		setGain(gain, value)
		// The gain is saved even when muted, and a player that is not prepared yet is skipped.
		if (!m.muted) runCatching { mediaPlayer[0]?.setVolume(value, value) }
	}


}
