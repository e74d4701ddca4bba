/*
 * Play action that marks the video started, makes this media the fullscreen video, then starts
 * playback.
 */
package zw.co.localhost.tuckmein.quiz

import android.widget.VideoView
import androidx.compose.runtime.MutableState

internal class QuizVideoPlayAction(val started: MutableState<Boolean>, val activity: QuizActivity, val m: QuizMediaRef, val segPlayer: Array<SegmentPlayer?>, val player: MutableState<VideoView?>) : Function0<Unit>
{
	override fun invoke()
	{
		// start playback and show this video fullscreen
		started.value = true
		activity.fullscreenVideo = m.mediaId
		val sp = segPlayer[0]
		// Starts through the segment player when one exists, else through the VideoView, if any.
		if (sp != null) sp.start() else player.value?.start()
	}
}
