package zw.co.localhost.tuckmein.quiz

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.MotionEvent
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.io.File
import zw.co.localhost.tuckmein.ui.videoAspect

/**
 * Builds the VideoView. One-element arrays let the listeners share the player and the
 * SegmentPlayer that are only created later.
 */
internal class QuizVideoViewFactory(val seg: Segment, val m: QuizMediaRef, val segPlayer: Array<SegmentPlayer?>, val f: File, val mediaPlayer: Array<MediaPlayer?>, val requireFull: Boolean, val rec: VideoRec, val paused: MutableState<Boolean>, val started: MutableState<Boolean>, val aspect: MutableState<Float>, val gain: MutableFloatState, val activity: QuizActivity, val videoCenter: MutableState<Offset>, val player: MutableState<VideoView?>) : Function1<Context, VideoView>
{
	override fun invoke(ctx: Context): VideoView
	{
		val vv = VideoView(ctx)
		val mc = MediaController(ctx)
		val sp = SegmentPlayer(vv, seg, QuizVideoExactSeek(vv, mediaPlayer), m.viewOnce, QuizVideoSeekLimit(requireFull, rec))
		// Stored so the start callback can drive playback through the segment player.
		segPlayer[0] = sp
		// View-once media get no controller, so they have no pause or seek buttons.
		if (!m.viewOnce)
		{
			mc.setMediaPlayer(sp)
			mc.setAnchorView(vv)
		}
		// Reacting only to ACTION_DOWN means each tap toggles once.
		vv.setOnTouchListener { _, e ->
			if (e.action == MotionEvent.ACTION_DOWN)
			{
				if (m.viewOnce)
				{
					if (vv.isPlaying)
					{
						vv.pause()
						setPaused(paused, true)
					}
				} // no controller to hide
				else if (mc.isShowing) mc.hide() else mc.show()
			}
			true // consume every touch event
		}
		vv.setOnPreparedListener { mp ->
			mediaPlayer[0] = mp
			setAspect(aspect, videoAspect(mp))
			// Muted media always get zero gain, whatever gain is stored.
			val startGain = if (m.muted) 0f else getGain(gain)
			runCatching { mp.setVolume(startGain, startGain) } // apply queued gain
			// trim playback to the media's [start, end] segment
			val (start, end) = m.segment(mp.duration.toLong())
			seg.start = start
			seg.end = end
			rec.durationMs = end - start
			// resume from the last position within the segment
			exactSeek(vv, mp, start + rec.lastPosMs)
			// Prepare can finish before or after the start tap, so playback starts here only if
			// already started and not paused.
			if (started.value && !isPaused(paused)) vv.start()
		}
		vv.setOnCompletionListener {
			quizVideoMarkEnded(rec, activity, m, videoCenter)
		}
		// a video that can't be played counts as satisfied and leaves fullscreen
		vv.setOnErrorListener { _, _, _ ->
			rec.unavailable = true
			activity.tracker.markSatisfied(m.mediaId)
			if (activity.fullscreenVideo == m.mediaId) activity.fullscreenVideo = null
			true
		}
		// a muted video doesn't request audio focus
		if (m.muted) vv.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
		vv.setVideoPath(f.absolutePath)
		setPlayer(player, vv)
		return vv
	}
}
