/*
 * Runs the cartoon flow for one stored offer. An intent picks the offer and the first screen, and
 * a Compose tree switches between the prompt, declined, player, done and missing cards. Each user
 * step updates the stored record through CartoonStore.update and sends an event through
 * CartoonManager.report. The activity holds the live counters: duration, watched time and exits.
 * The player's polling loop and the VideoView listeners write them, and the progress and
 * completion reports read them. Small function objects below the class carry the store updates,
 * and VideoViewFactory builds the view whose prepared MediaPlayer the volume slider drives live.
 */
package zw.co.localhost.tuckmein.cartoon

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import zw.co.localhost.tuckmein.chat.PersonaAvatar
import zw.co.localhost.tuckmein.net.CartoonEventBody
import zw.co.localhost.tuckmein.prompt.Assistant
import zw.co.localhost.tuckmein.ui.VideoFullscreenEffect
import zw.co.localhost.tuckmein.ui.videoAspect
import zw.co.localhost.tuckmein.ui.rainbow.PowderLayer
import zw.co.localhost.tuckmein.ui.rainbow.PowderSystem
import zw.co.localhost.tuckmein.ui.rainbow.RainbowAvatar
import zw.co.localhost.tuckmein.ui.rainbow.RainbowButton
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize
import zw.co.localhost.tuckmein.ui.rainbow.RainbowTheme
import zw.co.localhost.tuckmein.ui.rainbow.RainbowWordmark
import zw.co.localhost.tuckmein.ui.rainbow.rememberPowderSystem
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme

/**
 * The cartoon screen for one offer: prompt, player, and the declined / done /
 * missing cards.
 *
 * Reached with an `offerId` + `mode` extra. State is reloaded from
 * [CartoonStore] in [onCreate]/[onNewIntent].
 */
class CartoonActivity : ComponentActivity() {

    /**
     * Decides which branch Root composes. Only PLAYER gets the black stage, and PLAYER together
     * with finished decides whether onNewIntent, onStop and close treat the cartoon as mid-watch.
     */
    private enum class Screen { PROMPT, DECLINED, PLAYER, DONE, MISSING }

    /**
     * Backed by Compose state, so a new intent that switches offers invalidates every
     * remember(offerId) in Root and Player. A missing extra leaves -1 here.
     */
    var offerId by mutableStateOf(-1L)
        private set
    /**
     * Also Compose state: setting it in handle, onYes, onNotNow or onWatchedToEnd swaps the card
     * on the next frame.
     */
    private var screen by mutableStateOf(Screen.PROMPT)

    // Watched time only grows while the video is actually playing.
    internal var watchedMs = 0L
    /**
     * Plain field, not state, so writes from the listeners and the polling loop never recompose.
     * It starts from the record, then the prepared listener and the loop overwrite it with the
     * real clip length. 0 means unknown, which keeps the loop's completion check off.
     */
    internal var durationMs = 0L
    /**
     * Counts how often the screen was left mid-watch. Only onStop increments it, and it goes into
     * every progress and watched report.
     */
    internal var exits = 0
    /**
     * Keeps the plain playing event to one per handled intent. onYes sets it because its own
     * report already says playing.
     */
    private var startedReported = false
    /**
     * Set once the end is reached. It makes onWatchedToEnd run only once even though both the
     * completion listener and the polling loop can call it. It also stops onStop, close and
     * onNewIntent from treating the cartoon as mid-watch.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Assistant.applyTaskDescription(this)
        // The system back button closes the screen the same way the in-screen × does.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = close()
        })
        // The intent is handled before setContent, so the first composition already sees the right
        // offerId and screen.
        handle(intent)
        setContent {
            TuckMeInTheme {
                RainbowTheme { Root() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent must not replace a cartoon that is still playing.
        if (screen == Screen.PLAYER && !finished) return
        // Otherwise the counters and screen are reset from the new intent's record, replacing any
        // prompt or card on display.
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // A missing extra gives -1, which is passed to CartoonStore.get as is. When no record
        // comes back, the MISSING card is shown.
        val id = intent.getLongExtra(EXTRA_OFFER_ID, -1)
        val record = CartoonStore.get(this, id)
        offerId = id
        // Seed the live counters from the stored record.
        durationMs = record?.durationMs ?: 0L
        watchedMs = record?.watchedMs ?: 0L
        exits = record?.exits ?: 0
        finished = false
        startedReported = false
        // A stored state of removed, watched or failed, or a record without a uri, wins over the
        // mode extra. For example, a watched record opened with mode player still shows MISSING.
        // Any other mode, or none, opens PROMPT.
        screen = when {
            record == null || record.uri == null ||
                record.state in setOf("removed", "watched", "failed") -> Screen.MISSING
            intent.getStringExtra(EXTRA_MODE) == MODE_PLAYER ->
                Screen.PLAYER
            else -> Screen.PROMPT
        }
        // The offer's notification is cancelled on every handled intent, whichever screen is
        // chosen.
        CartoonManager.cancelNotification(this, id)
    }

    override fun onResume() {
        super.onResume()
        // Shared flag on CartoonManager, set true here and false in onPause.
        CartoonManager.activityVisible = true
    }

    override fun onPause() {
        CartoonManager.activityVisible = false
        super.onPause()
    }

    override fun onStop() {
        // Leaving the screen mid-watch counts as an exit and reports progress.
        if (screen == Screen.PLAYER && !finished) {
            // The exit is counted before reportProgress, so both the stored record and the event
            // include it.
            exits++
            reportProgress()
        }
        super.onStop()
    }

    /**
     * The in-screen × close, also used by the system back button: reports
     * progress if the cartoon is still playing, then closes the task.
     */
    internal fun close() {
        if (screen == Screen.PLAYER && !finished) {
            reportProgress()
        }
        // Every close path in this screen uses finishAndRemoveTask, which ends the whole task
        // rather than just this activity.
        finishAndRemoveTask()
    }

    internal fun onYes() {
        // The yes answer is reported as playing before the video has prepared. Setting
        // startedReported stops onStarted from sending a second playing event.
        CartoonManager.report(this, offerId, CartoonEventBody(state = "playing", response = "yes"))
        startedReported = true
        screen = Screen.PLAYER
    }

    internal fun onNotNow() {
        // The state is stored before the screen switches; savedToGallery keeps what the download
        // recorded, which the DECLINED card reads when it first composes.
        CartoonStore.update(this, offerId, DeclineLocal)
        CartoonManager.report(this, offerId, CartoonEventBody(state = "declined", response = "no"))
        // Switching to DECLINED composes that card, whose effect closes the task after 8 seconds.
        screen = Screen.DECLINED
    }

    internal fun onStarted() {
        // The stored state becomes playing on every call, while the event is sent only once. Both
        // the prepared listener and the polling loop call this.
        CartoonStore.update(this, offerId, StartLocal)
        if (!startedReported) {
            startedReported = true
            CartoonManager.report(this, offerId, CartoonEventBody(state = "playing"))
        }
    }

    /** Persist + report the current counters. */
    private fun reportProgress() {
        // Writes only the three live counters; copy keeps the record's other fields.
        CartoonStore.update(this, offerId) {
            it.copy(durationMs = durationMs, watchedMs = watchedMs, exits = exits)
        }
        // completed is always false here; only onWatchedToEnd reports completion.
        CartoonManager.report(
            this, offerId,
            CartoonEventBody(
                state = "playing",
                durationMs = durationMs, watchedMs = watchedMs,
                completed = false, exits = exits,
            ),
        )
    }

    private fun onWatchedToEnd(powder: PowderSystem?, center: Offset?) {
        if (finished) return
        finished = true
        // The uri is re-read from the store at this point. deletePhoneCopy's result decides
        // whether WatchedLocal marks the record removed, clearing its uri, or watched.
        val deleted = CartoonManager.deletePhoneCopy(this, CartoonStore.get(this, offerId)?.uri)
        CartoonStore.update(this, offerId, WatchedLocal(deleted, this))
        // watchedMs is sent as durationMs, so a finished cartoon reports the full length even when
        // the last poll stopped up to 1.5 s short.
        CartoonManager.report(
            this, offerId,
            CartoonEventBody(
                state = "watched",
                durationMs = durationMs, watchedMs = durationMs,
                completed = true, exits = exits,
            ),
        )
        // "Removed" is reported only when the phone copy was actually deleted.
        if (deleted) {
            CartoonManager.report(this, offerId, CartoonEventBody(state = "removed"))
        }
        // Celebration burst from the centre of the screen.
        if (center != null) powder?.burst(center, count = 60, jitter = true)
        // The done card replaces the player while PowderLayer keeps drawing the burst on top, and
        // that card's effect closes the task 2.8 s later.
        screen = Screen.DONE
    }

    @Composable
    internal fun Root() {
        // One powder system for Root. The player's end callback fills it, and the PowderLayer
        // drawn over every screen renders it.
        val powder = rememberPowderSystem()
        // Set on every layout to the root box's centre in root coordinates, so the end burst
        // starts at the screen centre. It stays null until the first layout, and then no burst is
        // fired.
        val rootPos = remember { mutableStateOf<Offset?>(null) }
        // Looked up once per offer.
        val title = remember(offerId) { CartoonStore.get(this@CartoonActivity, offerId)?.title.orEmpty() }
        // The player gets a black stage; every other screen the theme background.
        val bg = if (screen == Screen.PLAYER) Color.Black else MaterialTheme.colorScheme.background
        Box(
            Modifier
                .fillMaxSize()
                .background(bg)
                .onGloballyPositioned { rootPos.value = it.boundsInRoot().center },
        ) {
            when (screen) {
                // The title comes from the once-per-offer lookup above, so a missing record shows
                // empty quotes in the question.
                Screen.PROMPT -> Card(
                    emoji = "🎬",
                    text = "Want to watch '$title' now?",
                    primary = "Yes, play it!" to RootOnYes(this@CartoonActivity),
                    secondary = "Not now" to RootOnNotNow(this@CartoonActivity),
                )
                Screen.DECLINED -> {
                    // Tells the child where the file went when it was saved to the gallery.
                    val hasGallery = remember(offerId) {
                        CartoonStore.get(this@CartoonActivity, offerId)?.savedToGallery == true
                    }
                    // Closes on its own after a reading window.
                    LaunchedEffect(Unit) {
                        // The delay only completes while the DECLINED branch stays composed. If
                        // the screen changes first, the effect is cancelled and the task stays
                        // open.
                        delay(8_000)
                        finishAndRemoveTask()
                    }
                    Card(
                        emoji = "👍",
                        text = if (hasGallery) "No problem — it's saved in your Gallery 🎬 " +
                                "(album 'Rainbow AI') whenever you're ready."
                        else "No problem — it'll be here whenever you're ready.",
                        primary = "OK" to { finishAndRemoveTask() },
                        secondary = null,
                    )
                }
                Screen.MISSING -> Card(
                    emoji = "🎬",
                    text = "This cartoon isn't on the phone any more.",
                    primary = "Close" to { finishAndRemoveTask() },
                    secondary = null,
                )
                // rootPos.value is read when the end fires, not when Player composes, so the burst
                // uses the latest measured centre.
                Screen.PLAYER -> Player(onEnd = { onWatchedToEnd(powder, rootPos.value) })
                Screen.DONE -> {
                    // Auto-close after the celebration.
                    LaunchedEffect(Unit) {
                        delay(2_800)
                        finishAndRemoveTask()
                    }
                    Card(
                        emoji = "🌈",
                        text = "All done! 🌈",
                        primary = "Close" to { finishAndRemoveTask() },
                        secondary = null,
                    )
                }
            }
            // Drawn last inside the Box, so particles sit above whichever screen is showing.
            PowderLayer(powder, Modifier.fillMaxSize())
        }
    }

    /**
     * Full-screen card: avatar + wordmark header, a big emoji with the message,
     * and the action buttons. Edge-to-edge honoured (safeDrawingPadding).
     */
    @Composable
    private fun Card(
        emoji: String,
        text: String,
        primary: Pair<String, () -> Unit>,
        secondary: Pair<String, () -> Unit>? = null,
    ) {
        val colors = MaterialTheme.colorScheme
        // Looked up once per Card composition. It supplies both the avatar and the wordmark text.
        val persona = remember { Assistant.asPersona(applicationContext) }
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                RainbowAvatar(size = 40.dp) {
                    PersonaAvatar(persona, size = 32.dp)
                }
                Spacer(Modifier.width(10.dp))
                RainbowWordmark(text = persona.name)
            }
            // weight(1f) gives the message column all height left after the header and buttons, so
            // the emoji and text centre in that space.
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(emoji, fontSize = 64.sp)
                Spacer(Modifier.height(16.dp))
                Text(text, color = colors.onSurface, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium)
            }
            RainbowButton(
                text = primary.first, onClick = primary.second,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // A null secondary leaves only the primary button, as on the declined, missing and
            // done cards.
            if (secondary != null) {
                TextButton(
                    onClick = secondary.second,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                ) { Text(secondary.first, color = colors.primary, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    /**
     * The full-black stage: the stored video plus a volume control and a
     * × close button. The × calls [close], which reports what was watched.
     */
    @Composable
    private fun Player(onEnd: () -> Unit) {
        // Read once per offer. A null record or uri starts the player in its missing state.
        val record = remember(offerId) { CartoonStore.get(this@CartoonActivity, offerId) }
        val videoUri = record?.uri
        val videoViewRef = remember(offerId) { mutableStateOf<VideoView?>(null) }
        // The prepared MediaPlayer, kept so the volume can be changed live.
        val mediaPlayer = remember(offerId) { arrayOfNulls<MediaPlayer>(1) }
        // Volume starts at 0.3 for each offer and survives hiding the slider. The prepared
        // listener applies it when the clip is ready.
        val videoVolume = remember(offerId) { mutableFloatStateOf(0.3f) }
        val controlsVisible = remember(offerId) { mutableStateOf(false) }
        // The VideoView's error listener also sets this to true, which swaps the view for the
        // missing text.
        val missing = remember(offerId) { mutableStateOf(videoUri == null) }
        // Width / height of the video once it is prepared.
        val aspect = remember(offerId) { mutableStateOf<Float?>(null) }
        // Fullscreen handling is on only while a video is shown. It gets the aspect once the clip
        // is prepared, and null before that.
        VideoFullscreenEffect(this@CartoonActivity, !missing.value, aspect.value)

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (missing.value) {
                Text(
                    "This cartoon isn't on the phone any more.",
                    color = Color.White, fontSize = RainbowSize.body,
                )
            } else {
                // AndroidView runs the factory when it first creates the view. The factory
                // publishes the VideoView through videoViewRef, which starts the polling effect
                // below.
                AndroidView(
                    factory = VideoViewFactory(
                        videoUri, mediaPlayer, this@CartoonActivity, aspect, videoVolume, onEnd,
                        missing, videoViewRef,
                    ),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Volume pill + × close in the top-end corner.
            Row(
                Modifier
                    .align(Alignment.TopEnd)
                    .safeDrawingPadding()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 999.dp corner radius makes the pill fully round at any height.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color.Black.copy(alpha = 0.55f),
                ) {
                    VolumeControl(controlsVisible, videoVolume, mediaPlayer)
                }
                Spacer(Modifier.width(8.dp))
                IconButton(
                    onClick = PlayerOnClose(this@CartoonActivity),
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Default.Close, contentDescription = "Close",
                        tint = Color.White,
                    )
                }
            }
        }

        // Release the player together with the screen.
        DisposableEffect(offerId) {
            // Runs when offerId changes or the player leaves composition. The MediaPlayer is reset
            // before stopPlayback, and both refs are cleared, so the slider's players[0] check
            // then finds nothing.
            onDispose {
                mediaPlayer[0]?.reset()
                mediaPlayer[0] = null
                videoViewRef.value?.stopPlayback()
                videoViewRef.value = null
            }
        }
        // Polls playback every 500 ms: pauses while the phone is locked, counts
        // the watched time and finishes once the end is reached.
        LaunchedEffect(videoViewRef.value) {
            // Keyed on the published view, so the loop starts only once the factory has run.
            // Before that, the effect ends at once.
            val view = videoViewRef.value ?: return@LaunchedEffect
            while (isActive) {
                delay(500)
                // This loop only pauses; it never starts playback again.
                if (CartoonManager.phoneLocked && view.isPlaying) {
                    view.pause()
                }
                if (view.isPlaying) {
                    // If the view is playing and the started event has not gone out yet, the first
                    // poll that sees playback sends it.
                    if (!startedReported) onStarted()
                    val position = view.currentPosition.toLong()
                    if (view.duration > 0) durationMs = view.duration.toLong()
                    // Only forward progress counts. Seeking back leaves watchedMs at its maximum,
                    // and time spent paused adds nothing because positions are sampled only while
                    // playing.
                    if (position > watchedMs) watchedMs = position
                    // Example: for a 60000 ms clip the loop finishes on the first poll that sees
                    // position 58500 or more, so the last 1.5 s need not play.
                    if (durationMs > 0 &&
                        watchedMs >= durationMs - COMPLETE_SLACK_MS
                    ) {
                        view.pause()
                        watchedMs = durationMs
                        // onEnd is onWatchedToEnd, so a completion callback arriving afterwards
                        // finds finished already set and does nothing.
                        onEnd()
                        return@LaunchedEffect
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Keys and values of the intent that opens this screen. handle only checks the mode
         * against MODE_PLAYER.
         */
        const val EXTRA_OFFER_ID = "offerId"
        const val EXTRA_MODE = "mode"
        const val MODE_PROMPT = "prompt"
        const val MODE_PLAYER = "player"

        /** How close to the end playback counts as watched to the end. */
        private const val COMPLETE_SLACK_MS = 1_500L
    }
}

/**
 * Only the state changes; copy leaves the other fields as they were.
 */
private object StartLocal : (CartoonLocal) -> CartoonLocal {
    /**
     * Passed to CartoonStore.update by onStarted each time playback is seen to start.
     */
    override fun invoke(offer: CartoonLocal): CartoonLocal {
        return offer.copy(state = "playing")
    }
}

/**
 * Store update used by onNotNow. Only state changes, so uri and savedToGallery stay as the
 * download recorded them.
 */
private object DeclineLocal : (CartoonLocal) -> CartoonLocal {
    override fun invoke(offer: CartoonLocal): CartoonLocal {
        return offer.copy(state = "declined")
    }
}

/**
 * Built by onWatchedToEnd with the deletion result. It reads the activity's counters when invoked,
 * so the stored duration, watched time and exits match the watched event. When removed is true the
 * uri is cleared, so any later open of this offer lands on MISSING.
 */
private class WatchedLocal(
    private val removed: Boolean,
    private val activity: CartoonActivity,
) : (CartoonLocal) -> CartoonLocal {
    override fun invoke(offer: CartoonLocal): CartoonLocal {
        return offer.copy(
            state = if (removed) "removed" else "watched",
            uri = if (removed) null else offer.uri,
            durationMs = activity.durationMs,
            watchedMs = activity.durationMs,
            exits = activity.exits,
            completed = true,
        )
    }
}

/**
 * Builds the VideoView for AndroidView and wires its listeners to the activity's counters and the
 * Player's states. Player composes it only while missing is false, which means the record's uri
 * was not null.
 */
private class VideoViewFactory(
    val src: String?,
    val players: Array<MediaPlayer?>,
    val activity: CartoonActivity,
    val aspect: MutableState<Float?>,
    val gain: MutableFloatState,
    val onEnd: () -> Unit,
    val failed: MutableState<Boolean>,
    val viewState: MutableState<VideoView?>
) : (Context) -> VideoView {
    override fun invoke(c: Context): VideoView {
        val vv = VideoView(c)
        // The platform MediaController gives the view its own play, pause and seek controls.
        vv.setMediaController(MediaController(c))

        vv.setOnPreparedListener { mp ->
            players[0] = mp
            // Adapt the player box to the clip's aspect ratio.
            aspect.value = videoAspect(mp)
            // Apply the restored / current volume.
            runCatching { mp.setVolume(gain.floatValue, gain.floatValue) }
            // Capture the real duration.
            activity.durationMs = mp.duration.toLong()
            // Resume from the saved position (ignore near-start/near-end values)
            // Resume only after 0 and more than 2 s before the end. For example, a 60000 ms clip
            // resumes for 1..57999.
            if (activity.watchedMs in 1..<activity.durationMs - 2000) {
                vv.seekTo(activity.watchedMs.toInt())
            }
            // Only start playback when the phone is unlocked.
            if (!CartoonManager.phoneLocked) {
                vv.start()
                // onStarted stores playing and sends the playing event unless onYes already did.
                activity.onStarted()
            }
        }
        vv.setOnCompletionListener {
            // Completion sets watchedMs to the full length before onEnd. A duration of 0 leaves
            // watchedMs as it was.
            if (activity.durationMs > 0) activity.watchedMs = activity.durationMs
            onEnd()
        }
        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor calls the completion listener.
        vv.setOnErrorListener { _, _, _ ->
            failed.value = true
            // Mark the cartoon removed locally and report the playback error.
            CartoonStore.update(activity, activity.offerId) { it.copy(state = "removed") }
            CartoonManager.report(
                activity,
                activity.offerId,
                CartoonEventBody("removed", error = "playback_error")
            )
            true
        }

        if (src!!.startsWith("content://")) {
            vv.setVideoURI(Uri.parse(src))
        } else {
            vv.setVideoPath(src)
        }
        // Publishing the view starts Player's polling effect and lets its dispose stop playback.
        viewState.value = vv
        return vv
    }
}

/**
 * Shows a volume icon that toggles a slider; the icon switches to muted at a gain of 0. Each
 * slider change stores the gain and, once a player is prepared, sets both channels live. The
 * slider's default 0 to 1 range matches the scale MediaPlayer.setVolume takes.
 */
@Composable
private fun VolumeControl(
    showVolume: MutableState<Boolean>,
    gain: MutableFloatState,
    players: Array<MediaPlayer?>
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Volume control — the button toggles a slider that drives live player gain
        IconButton(onClick = { showVolume.value = !showVolume.value }) {
            Icon(
                imageVector = if (gain.floatValue <= 0f) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Volume",
                tint = Color.White
            )
        }
        if (showVolume.value) {
            Slider(
                value = gain.floatValue,
                onValueChange = {
                    gain.floatValue = it
                    players[0]?.let { p -> runCatching { p.setVolume(it, it) } }
                },
                modifier = Modifier
                    .width(150.dp)
                    .padding(end = 12.dp)
            )
        }
    }
}
