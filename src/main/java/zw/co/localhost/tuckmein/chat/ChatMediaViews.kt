/*
 * Renders chat media both as compact message-bubble content and as a full-screen black viewer.
 * MediaBubbleContent picks one of five displays, and each tappable one calls onOpen. MediaViewer
 * turns on FLAG_SECURE while view-once media is shown, then hands off to ViewerImage or
 * ViewerVideo. View-once media loads straight from its URL (an in-memory bitmap or a streamed
 * video), while ordinary media comes from a locally cached file through ChatMedia. Per-item state
 * is keyed on messageId, so opening another message resets its loading, failure and volume state.
 */
package zw.co.localhost.tuckmein.chat

import android.view.WindowManager
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import zw.co.localhost.tuckmein.net.ChatMediaDto
import zw.co.localhost.tuckmein.ui.videoAspect
import zw.co.localhost.tuckmein.ui.rainbow.DrawOnIcon
import zw.co.localhost.tuckmein.ui.rainbow.StrokeIcon
import zw.co.localhost.tuckmein.ui.rainbow.rainbowIconBrush

@Composable
fun MediaBubbleContent(line: ChatController.Line, opened: Boolean, onColor: Color, onOpen: () -> Unit) {
    // Media counts as gone when the server state is "destroyed" or no media is attached.
    val gone = line.mediaState == "destroyed" || line.media == null
    val isVideo = line.media?.type == "video"
    when {
        // The view-once branches come before gone, so a destroyed view-once message reads "Opened"
        // rather than "no longer available". The else branch is reached only when gone is false,
        // so media is non-null there.
        line.viewOnce && (opened || gone) ->
            Text("👻 Opened", color = onColor, fontSize = 20.sp)
        line.viewOnce -> FrostedCard(isVideo = isVideo, onColor = onColor, onOpen)
        gone -> Text("Media no longer available", color = onColor, fontSize = 20.sp)
        isVideo -> VideoTile(onOpen)
        else -> Thumbnail(line.media!!, onOpen)
    }
}

@Composable
private fun FrostedCard(isVideo: Boolean, onColor: Color, onOpen: () -> Unit) {
    // A white onColor gets dark grey tones and any other onColor gets light ones, so the label
    // keeps its contrast against the card.
    val gradient =
        if (onColor == Color.White) {
            Brush.linearGradient(
                listOf(
                    Color(0xFF2B2B2B),
                    Color(0xFF1A1A1A),
                    Color(0xFF333333),
                ),
            )
        } else {
            Brush.linearGradient(
                listOf(
                    Color(0xFFF7F7F7),
                    Color(0xFFEDEDED),
                    Color(0xFFF3F3F3),
                ),
            )
        }
    Box(
        modifier =
            Modifier
                .size(220.dp, 140.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(gradient)
                .clickable(onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (isVideo) "\uD83C\uDFAC Video · view once" else "\uD83D\uDCF8 Photo · view once",
                color = onColor,
                fontSize = 20.sp,
            )
            // A 999.dp corner radius is more than half the pill's height, so the ends are fully
            // round; the fill is onColor at 20% alpha.
            Surface(shape = RoundedCornerShape(999.dp), color = onColor.copy(alpha = 0.20f)) {
                Text("\uD83D\uDC41 1", modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp), color = onColor, fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun Thumbnail(media: ChatMediaDto, onOpen: () -> Unit) {
    val context = LocalContext.current
    // Starts as null and reloads whenever mediaId changes. A missing cached file or a null decode
    // keeps bitmap null.
    val bitmap by produceState<android.graphics.Bitmap?>(null, media.mediaId) {
        val f = ChatMedia.cachedFile(context, media)
        value = f?.let { ChatMedia.decodeFile(it, 640) }
    }
    Box(
        modifier =
            Modifier
                .size(220.dp, 160.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.15f))
                .clickable(onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        // There is no error state here: while bitmap is null, including after a failed load, the
        // spinner keeps showing.
        if (bitmap != null) {
            Image(bitmap!!.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }
}

@Composable
private fun VideoTile(onOpen: () -> Unit) {
    Box(
        modifier =
            Modifier
                .size(220.dp, 140.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        DrawOnIcon(StrokeIcon.play, Modifier.size(48.dp), brush = rainbowIconBrush, stroke = 3.dp)
    }
}

/** Full-screen overlay viewer. View-once blocks screenshots while open. */
@Composable
fun MediaViewer(viewing: ChatViewing, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? android.app.Activity
    val window = activity?.window
    // Keyed on messageId and viewOnce, so moving from a view-once item to an ordinary one runs
    // onDispose and clears FLAG_SECURE. When the context is not an Activity, window is null and no
    // flag is ever set.
    DisposableEffect(viewing.messageId, viewing.viewOnce) {
        if (viewing.viewOnce) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            if (viewing.viewOnce) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Swallow long presses on the viewer.
                .pointerInput(Unit) { detectTapGestures(onLongPress = { }) },
        contentAlignment = Alignment.TopStart,
    ) {
        if (viewing.media.type == "video") {
            // The end of playback closes the viewer only for view-once media; ordinary videos stay
            // open.
            ViewerVideo(viewing) { if (viewing.viewOnce) onClose() }
        } else {
            ViewerImage(viewing)
        }
        // This Row is declared after the media, so it draws on top of the image or video.
        Row(modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (viewing.viewOnce) {
                Surface(shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.18f)) {
                    ViewOnceLabel()
                }
            }
            // This weighted spacer pushes the close button to the far end of the row.
            Box(Modifier.weight(1f))
            IconButton(onClick = onClose) { DrawOnIcon(StrokeIcon.close, Modifier.size(24.dp), Color.White, rainbowIconBrush) }
        }
    }
}

@Composable
private fun ViewerImage(viewing: ChatViewing) {
    val context = LocalContext.current
    var failed by remember(viewing.messageId) { mutableStateOf(false) }
    // The image is decoded with the 2048 size argument. View-once images are fetched into memory
    // and never read from the local cache.
    val bitmap by produceState<android.graphics.Bitmap?>(null, viewing.messageId) {
        value =
            if (viewing.viewOnce) {
                ChatMedia.fetchBitmapInMemory(viewing.media.url, 2048)
            } else {
                ChatMedia.cachedFile(context, viewing.media)?.let { ChatMedia.decodeFile(it, 2048) }
            }
        // The render order below is: bitmap first, then the failure text, else a spinner. So
        // failed only shows while bitmap is still null.
        if (value == null) failed = true
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            bitmap != null -> Image(bitmap!!.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            failed -> Text("Couldn't load this photo", color = Color.White, fontSize = 20.sp)
            else -> CircularProgressIndicator(color = Color.White)
        }
    }
}

@Composable
private fun ViewerVideo(viewing: ChatViewing, onEnded: () -> Unit) {
    val context = LocalContext.current
    // View-once plays straight from its URL; ordinary videos play from the cached local file.
    val source by produceState<String?>(if (viewing.viewOnce) viewing.media.url else null, viewing.messageId) {
        if (viewing.viewOnce) return@produceState
        val f = ChatMedia.cachedFile(context, viewing.media)
        value = f?.absolutePath ?: ""
    }
    var failed by remember(viewing.messageId) { mutableStateOf(false) }
    // The default volume of 0.3 is applied to the player in onPrepared.
    var volume by remember(viewing.messageId) { mutableFloatStateOf(0.3f) }
    var showVolume by remember(viewing.messageId) { mutableStateOf(false) }
    // Holder so the slider can adjust the player's volume after onPrepared captures it.
    val mpRef = remember(viewing.messageId) { arrayOfNulls<android.media.MediaPlayer>(1) }
    // This is read only by the dispose effect at the end, to stop playback.
    val vvRef = remember(viewing.messageId) { mutableStateOf<VideoView?>(null) }
    // Aspect ratio reported by the player once prepared.
    var aspect by remember(viewing.messageId) { mutableStateOf<Float?>(null) }
    val activity = context as? android.app.Activity
    // Fullscreen handling is enabled only while there is a playable, non-failed source. aspect
    // stays null until the player is prepared.
    zw.co.localhost.tuckmein.ui.VideoFullscreenEffect(activity, !failed && !source.isNullOrEmpty(), aspect)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            failed || source == "" -> Text("Couldn't play this video", color = Color.White, fontSize = 20.sp)
            source != null ->
                AndroidView(
                    factory = { ctx ->
                        android.widget.VideoView(ctx).apply {
                            // A view-once video gets no MediaController, and its touch listener
                            // consumes every touch, so it cannot be paused or sought.
                            if (!viewing.viewOnce) setMediaController(android.widget.MediaController(ctx))
                            else setOnTouchListener { _, _ -> true } // swallow taps on view-once video
                            setOnLongClickListener { true } // swallow long presses
                            setOnPreparedListener {
                                mpRef[0] = it
                                // Setting aspect recomposes the screen, which hands the real ratio
                                // to VideoFullscreenEffect.
                                aspect = videoAspect(it)
                                // runCatching swallows any exception thrown by setVolume, so
                                // playback still starts.
                                runCatching { it.setVolume(volume, volume) }
                                start()
                            }
                            setOnCompletionListener { onEnded() }
                            // Returning true marks the error as handled, so VideoView shows no
                            // dialog of its own; failed then swaps in the error text.
                            setOnErrorListener { _, _, _ -> failed = true; true }
                            // Any source that begins with "http", https included, is played as a
                            // URI; anything else is played as a local file path.
                            if (source!!.startsWith("http")) setVideoURI(android.net.Uri.parse(source))
                            else setVideoPath(source)
                            vvRef.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            else -> CircularProgressIndicator(color = Color.White)
        }

        // Floating circular volume control — glass pill, expands into a slider in place.
        Surface(
            modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(12.dp),
            shape = RoundedCornerShape(999.dp),
            color = Color.Black.copy(alpha = 0.5f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showVolume = !showVolume }) {
                    // Example: the default 0.3 is below 0.5, so the low-volume icon shows. Exactly
                    // 0 shows the muted icon, and 0.5 and above shows the full one.
                    val icon = when {
                        volume == 0f -> StrokeIcon.volumeX
                        volume < 0.5f -> StrokeIcon.volumeLow
                        else -> StrokeIcon.volume
                    }
                    DrawOnIcon(icon, Modifier.size(20.dp), Color.White, rainbowIconBrush)
                }
                if (showVolume) {
                    Slider(
                        value = volume,
                        onValueChange = { volume = it; runCatching { mpRef[0]?.setVolume(it, it) } },
                        modifier = Modifier.width(150.dp).padding(end = 12.dp),
                    )
                }
            }
        }
    }
    // Keyed on messageId, so this runs when the viewer leaves composition or moves to another
    // message.
    DisposableEffect(viewing.messageId) {
        onDispose {
            // stopPlayback is posted to the main looper 200 ms later, and runCatching swallows any
            // exception it throws.
            vvRef.value?.let { v -> android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ runCatching { v.stopPlayback() } }, 200L) }
        }
    }
}
