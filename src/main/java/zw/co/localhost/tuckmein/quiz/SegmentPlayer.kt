package zw.co.localhost.tuckmein.quiz

import android.widget.MediaController
import android.widget.VideoView

    /**
     * Player bound to a segment that behaves like a normal video from 0 to the segment end:
     * position is relative to the segment, the seek bar is the segment length, and every seek is
     * clamped to the segment window.
     *
     * @param limit optional ceiling for seeks, relative to the segment start; null means no ceiling
     * @param noSeek when set, seeking is switched off
     */
    internal class SegmentPlayer(
        private val v: VideoView,
        private val seg: Segment,
        private val seekAbs: (Long) -> Unit,
        private val noSeek: Boolean = false,
        private val limit: () -> Long?,
    ) : MediaController.MediaPlayerControl {
        /**
         * An unknown segment falls back to the whole video.
         */
        override fun getDuration(): Int = if (seg.known) seg.length.toInt() else v.duration
        override fun getCurrentPosition(): Int =
            if (seg.known) (v.currentPosition - seg.start).coerceIn(0, seg.length).toInt()
            else v.currentPosition
        override fun seekTo(pos: Int) {
            if (noSeek) return
            if (!seg.known) { seekAbs(pos.toLong()); return }
            val rel = pos.toLong().coerceIn(0, seg.length)
            // The limit caps the already clamped position, e.g. limit 2000 and pos 4000 seek to
            // start + 2000.
            val cap = limit()?.let { minOf(rel, it) } ?: rel
            seekAbs(seg.start + cap)
        }
        override fun isPlaying() = v.isPlaying
        override fun pause() = v.pause()
        override fun start() {
            // At (or within 250 ms of) the segment end, Play restarts from the segment start
            if (seg.known && v.currentPosition >= seg.end - 250) {
                // With noSeek, Play at the segment end does nothing, since restarting would need a
                // seek.
                if (noSeek) return
                seekAbs(seg.start)
            }
            v.start()
        }
        override fun canPause() = v.canPause()
        /**
         * Reporting false lets MediaController disable its seek controls.
         */
        override fun canSeekBackward() = !noSeek && v.canSeekBackward()
        override fun canSeekForward() = !noSeek && v.canSeekForward()
        override fun getAudioSessionId() = v.audioSessionId
        override fun getBufferPercentage() = v.bufferPercentage
    }
