package zw.co.localhost.tuckmein.quiz

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.delay
import zw.co.localhost.tuckmein.ui.VideoFullscreenEffect

/**
 * Frame-accurate seek through the MediaPlayer when one is available; if that
 * seek fails (or there is no player) it falls back to VideoView's own seek.
 */
internal fun exactSeek(vv: VideoView, mp: MediaPlayer?, posMs: Long) {
    // Any throw here, including an illegal player state, drops to the VideoView seek.
    if (mp != null && runCatching { mp.seekTo(posMs, MediaPlayer.SEEK_CLOSEST) }.isSuccess) return
    // VideoView takes Int milliseconds.
    vv.seekTo(posMs.toInt())
}

/**
 * One video of a quiz node: inline until Play, then full screen; plays only its trimmed segment,
 * records how far it was watched and marks it satisfied once watched to the end.
 */
@Composable
internal fun ColumnScope.QuizVideo(activity: QuizActivity, m: QuizMediaRef, requireFull: Boolean) {
    val f = QuizMediaCache.fileFor(LocalContext.current, m.mediaId)
    val rec = activity.tracker.rec(m.mediaId)
    val seg = remember { Segment() }
    val segPlayer = remember { arrayOfNulls<SegmentPlayer>(1) }
    val mediaPlayer = remember { arrayOfNulls<MediaPlayer>(1) }
    val player = remember { mutableStateOf<VideoView?>(null) }
    val paused = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val aspect = remember { mutableStateOf(16f / 9f) }
    val gain = remember { mutableFloatStateOf(m.initialGain) }
    val showVolume = remember { mutableStateOf(false) }
    val videoCenter = remember { mutableStateOf(Offset.Zero) }
    val fullscreen = activity.fullscreenVideo == m.mediaId
    QuizVideoDisposableEffect(mediaPlayer, activity, m, player)
    VideoFullscreenEffect(activity, fullscreen, aspect.value)
    BackHandler(fullscreen, QuizVideoBackAction(m, activity, player, paused))
    // Polls the playing position: the furthest point reached, where to resume, and the segment end.
    LaunchedEffect(m.mediaId) {
        while (true) {
            delay(250)
            val vv = player.value ?: continue
            if (!seg.known || !vv.isPlaying) continue
            val pos = (vv.currentPosition - seg.start).coerceIn(0L, seg.length)
            rec.lastPosMs = pos
            rec.watchedMs = maxOf(rec.watchedMs, pos)
            if (pos >= seg.length) { vv.pause(); quizVideoMarkEnded(rec, activity, m, videoCenter) }
        }
    }
    Box(
        (if (fullscreen) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth().aspectRatio(aspect.value))
            .background(Color.Black)
            .onGloballyPositioned(QuizVideoCenterRecorder(videoCenter)),
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            QuizVideoViewFactory(seg, m, segPlayer, f, mediaPlayer, requireFull, rec, paused, started, aspect, gain, activity, videoCenter, player),
            Modifier.fillMaxSize(),
        )
        if (!started.value || isPaused(paused)) {
            val play = QuizVideoPlayAction(started, activity, m, segPlayer, player)
            IconButton(onClick = { setPaused(paused, false); play() }) {
                Icon(Icons.Filled.PlayArrow, "Play", tint = Color.White)
            }
        }
        Row(Modifier.align(Alignment.TopEnd), verticalAlignment = Alignment.CenterVertically) {
            QuizVideoVolumeRow(showVolume, gain, m, mediaPlayer)
            if (fullscreen) QuizVideoMinimizeButton(m, activity, player, paused)
        }
    }
}

internal fun setPaused(paused: MutableState<Boolean>, value: Boolean) { paused.value = value }
internal fun isPaused(paused: MutableState<Boolean>): Boolean = paused.value
internal fun setAspect(aspect: MutableState<Float>, value: Float) { aspect.value = value }
internal fun getGain(gain: MutableFloatState): Float = gain.floatValue
internal fun setGain(gain: MutableFloatState, value: Float) { gain.floatValue = value }
internal fun setPlayer(player: MutableState<VideoView?>, value: VideoView?) { player.value = value }
internal fun getShowVolume(showVolume: MutableState<Boolean>): Boolean = showVolume.value
internal fun setShowVolume(showVolume: MutableState<Boolean>, value: Boolean) { showVolume.value = value }
internal fun setVideoCenter(videoCenter: MutableState<Offset>, value: Offset) { videoCenter.value = value }
internal fun centerInRoot(coordinates: LayoutCoordinates): Offset = coordinates.boundsInRoot().center

/** Leaves full screen for [m] and pauses it, so it waits inline for the next Play. */
internal fun quizVideoMinimize(m: QuizMediaRef, activity: QuizActivity, player: MutableState<VideoView?>, paused: MutableState<Boolean>) {
    player.value?.pause()
    setPaused(paused, true)
    if (activity.fullscreenVideo == m.mediaId) activity.fullscreenVideo = null
}

/** The video was watched to the end: it counts as complete, frees the gate and leaves full screen. */
internal fun quizVideoMarkEnded(rec: VideoRec, activity: QuizActivity, m: QuizMediaRef, videoCenter: MutableState<Offset>) {
    rec.completed = true
    rec.watchedMs = rec.durationMs
    activity.tracker.markSatisfied(m.mediaId)
    if (activity.fullscreenVideo == m.mediaId) activity.fullscreenVideo = null
    // Celebration burst from where the video sits.
    activity.powder?.burst(videoCenter.value)
}

/** The speaker icon for the current gain; zero or less shows it muted. */
@Composable
internal fun VolumeIconContent(gain: Float) {
    Icon(if (gain <= 0f) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "Volume", tint = Color.White)
}

/** Applies [gain] to the prepared player unless the media is muted. */
internal fun applyQuizVideoGain(m: QuizMediaRef, mediaPlayer: Array<MediaPlayer?>, gain: Float) {
    if (!m.muted) runCatching { mediaPlayer[0]?.setVolume(gain, gain) }
}

/** Decodes a cached quiz image; null when the file is missing or unreadable. */
internal fun loadBitmap(f: File): Bitmap? = BitmapFactory.decodeFile(f.absolutePath)
