package zw.co.localhost.tuckmein.quiz

import android.media.MediaPlayer
import android.widget.VideoView

/**
 * Frame-accurate seek through the MediaPlayer when one is available; if that
 * seek fails (or there is no player) it falls back to VideoView's own seek.
 */
internal fun exactSeek(vv: VideoView, mp: MediaPlayer?, posMs: Long) {
    // Any throw here, including an illegal player state, drops to the VideoView seek.
    if (mp != null && runCatching { mp.seekTo(posMs, 3) }.isSuccess) return // 3 = MediaPlayer.SEEK_CLOSEST
    // VideoView takes Int milliseconds.
    vv.seekTo(posMs.toInt())
}
