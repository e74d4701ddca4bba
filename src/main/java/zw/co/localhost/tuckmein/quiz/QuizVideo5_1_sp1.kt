package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import android.widget.VideoView

internal class QuizVideo5_1_sp1(val vv: VideoView, val mediaPlayer: Array<MediaPlayer?>) : Function1<Long, Unit>
{
	override fun invoke(p1: Long)
	{
		// Slot 0 is read on every call, and it may still be null before onPrepared fills it.
		exactSeek(vv, mediaPlayer[0], p1)
	}
}
