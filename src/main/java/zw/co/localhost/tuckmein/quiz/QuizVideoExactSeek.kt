/*
 * Seek callback that forwards a millisecond position to exactSeek, reading the shared player slot
 * at call time.
 */
package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import android.widget.VideoView

internal class QuizVideoExactSeek(val vv: VideoView, val mediaPlayer: Array<MediaPlayer?>) : Function1<Long, Unit>
{
	override fun invoke(posMs: Long)
	{
		exactSeek(vv, mediaPlayer[0], posMs)
	}
}
