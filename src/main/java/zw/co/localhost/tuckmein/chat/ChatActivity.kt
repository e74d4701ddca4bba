/*
 * Shows the chat session held by ChatController, on top of the lock screen, and closes itself when
 * that session goes away, ends, is revoked or is locked out. onCreate checks that a session
 * exists, registers the back handling and starts collectors and a poller that run only while the
 * activity is started, then seeds openedIds and sets the content. ChatScreen lays out the
 * wallpaper, header, urgency banner, message list and composer, and Bubble draws each line.
 * openMedia and closeViewer open and close the viewer by setting viewing. openedIds,
 * bubbleCenters, poofRequest, screenCenter and animatedIds carry state between the bubbles, the
 * viewer and the powder dissolve.
 */
package zw.co.localhost.tuckmein.chat

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.prompt.Assistant
import zw.co.localhost.tuckmein.prompt.PromptVisibility
import zw.co.localhost.tuckmein.ui.rainbow.PowderLayer
import zw.co.localhost.tuckmein.ui.rainbow.PowderSystem
import zw.co.localhost.tuckmein.ui.rainbow.rememberMarchPhase
import zw.co.localhost.tuckmein.ui.rainbow.rememberPowderSystem
import zw.co.localhost.tuckmein.ui.rainbow.rememberRainbowPhase
import zw.co.localhost.tuckmein.ui.rainbow.rememberReducedMotion
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme

/**
 * The interactive chat: persona-styled bubbles, view-once media, the persona
 * avatar in the header and a single wallpaper/powder layer.
 */
class ChatActivity : ComponentActivity() {

    /**
     * The media now shown in the viewer, or null when no viewer is open. Setting it recomposes
     * ChatScreen, which draws MediaViewer on top while it is non-null; openMedia sets it and
     * closeViewer clears it.
     */
    private var viewing by mutableStateOf<ChatViewing?>(null)
    /**
     * Viewed view-once message ids. Mutable so opening one can recompose the
     * tile away. Seeded from the durable [ChatMedia] set.
     */
    var openedIds by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** Where the opened bubble sits on screen, so the dissolve pops out of it. */
    private val bubbleCenters = HashMap<Long, Offset>()
    /**
     * Position for a one-shot dissolve burst. closeViewer sets it and the effect in ChatScreen
     * plays it, then resets it to null.
     */
    private var poofRequest by mutableStateOf<Offset?>(null)
    /**
     * Fallback burst position, used when a bubble's center was never recorded. It is a plain
     * field, not state, so updating it on every layout causes no recomposition.
     */
    private var screenCenter = Offset.Zero

    /**
     * Messages that have already played their one-time entrance this process.
     */
    private val animatedIds: HashSet<Long> = HashSet()

    /** The house assistant's persona, the fallback for lines without one. */
    private val assistantPersona by lazy { Assistant.asPersona(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session there is nothing to show, so the activity finishes before any
        // callback, collector or content is set up, and the return keeps the rest of onCreate from
        // running.
        if (ChatController.session.value == null) { finish(); return }

        showOverLockscreen()
        Assistant.applyTaskDescription(this)

        // Back closes the viewer first, then leaves the chat — unless the chat
        // is mandatory, when it can't be dismissed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The back check runs in order: an open viewer only closes, and the activity finishes
            // only when nothing is being viewed and ChatController does not report the chat as
            // mandatory.
            override fun handleOnBackPressed() {
                if (viewing != null) closeViewer()
                else if (!ChatController.mandatoryOpen()) finish()
            }
        })

        // The collectors and the poller run only while the activity is started and are relaunched
        // on every start, so a session that ends or is locked out while stopped is caught on return.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the activity stops and runs it again on
            // each start, so the three child launches below live and die together.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    ChatController.session.collect { room ->
                        if (room == null) { finish(); return@collect }
                        // A session that is still present can be locked out too, so the lockout is
                        // checked on each emission, not only when the session becomes null.
                        if (ChatController.isLockedOut()) finish()
                    }
                }
                // Each emission on accessRevoked finishes the activity; the emitted value is
                // ignored.
                launch { ChatController.accessRevoked.collect { finish() } }
                // Messages load only while the screen is started.
                launch { pollChatForever(this@ChatActivity) }
            }
        }

        // Seeded before setContent, so the first composition already shows view-once items opened
        // in earlier visits as spent.
        openedIds = ChatMedia.openedIds(applicationContext)

        // ChatThemeContent returns a composable, which is invoked at once inside the theme.
        setContent { TuckMeInTheme { ChatThemeContent(this@ChatActivity)() } }
    }

    /** Keep the lock overlay out of the way while the chat is on; released in [onStop]. */
    override fun onStart() {
        super.onStart()
        // Paired with releaseFor in onStop under the same HOLDER key, so suppression lasts only
        // while the activity is started.
        LockOverlay.suppressFor(applicationContext, HOLDER)
    }

    override fun onResume() {
        super.onResume()
        // Tell the prompt layer the chat is in the foreground.
        PromptVisibility.setChatResumed(true)
    }

    override fun onPause() {
        // Cleared before super.onPause, the reverse of onResume, which sets it after super.
        PromptVisibility.setChatResumed(false)
        super.onPause()
    }

    override fun onStop() {
        // Opened view-once media doesn't reopen on return.
        viewing?.let { if (it.viewOnce) closeViewer() }
        // Must match the HOLDER passed to suppressFor in onStart.
        LockOverlay.releaseFor(HOLDER)
        super.onStop()
    }

    private fun showOverLockscreen() {
        // API 27 and up use the activity call; older versions fall back to the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true)
        else @Suppress("DEPRECATION") window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    @Composable
    fun ChatScreen(onFinish: () -> Unit) {
        val session by ChatController.session.collectAsState()
        // The State object itself is kept and handed to LazyLinesContent, while lines unwraps it
        // for the effects here.
        val linesState = ChatController.lines.collectAsState()
        val lines by linesState
        val scope = rememberCoroutineScope()
        val draft = remember { mutableStateOf("") }
        val composerFocused = remember { mutableStateOf(false) }
        val closing = remember { mutableStateOf(false) }
        val listState = rememberLazyListState()
        val scheme = MaterialTheme.colorScheme
        val room = session

        // Close when the session goes away; an ended one lingers so the banner reads.
        LaunchedEffect(room?.ended, room == null) {
            // A null session closes the chat at once. An ended one waits ENDED_LINGER_MS, 2500 ms,
            // before closing. Because the effect is keyed on both values, it restarts whenever
            // either one changes.
            if (room == null) { onFinish(); return@LaunchedEffect }
            if (room.ended) {
                delay(ENDED_LINGER_MS)
                onFinish()
            }
        }

        // Follow the newest message.
        LaunchedEffect(lines.size) {
            // Keyed on the count, so only a change in the number of lines scrolls the list. With 5
            // lines it scrolls to index 4; an empty list stays put.
            if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
        }

        val dark = ChatScene.isDark(room?.wallpaper)
        // System bar icons follow the wallpaper's brightness.
        LaunchedEffect(dark) {
            // Light icons are switched off on a dark wallpaper and on for a light one, for both
            // the status bar and the navigation bar.
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }

        // Rebuilt only when the session id changes, and used when the room has no persona of its
        // own.
        val housePersona = remember(room?.sessionId) { Assistant.asPersona(applicationContext) }
        val persona = room?.persona ?: housePersona
        val powder = rememberPowderSystem()
        // Warm is true when urgency is "urgent" or the wallpaper preset is "urgent" or
        // "emergency". It is passed on to the list content with the powder system.
        val warm = room?.urgency == "urgent" ||
            room?.wallpaper?.preset == "urgent" ||
            room?.wallpaper?.preset == "emergency"
        val marchPhase = rememberMarchPhase()
        val rainbowPhase = rememberRainbowPhase()
        val assistantKey = "assistant"

        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // Half the root size, so a 1080×2400 px box gives (540, 1200).
                    screenCenter = Offset(it.size.width / 2f, it.size.height / 2f)
                },
        ) {
            ChatWallpaper(room?.wallpaper, Modifier.fillMaxSize())
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                Surface(color = scheme.surface, shadowElevation = 2.dp) {
                    // The persona header; its Close asks the backend to end a voluntary chat.
                    ChatHeaderContent(room, assistantKey, persona, housePersona, scheme, closing, scope, this@ChatActivity)()
                }

                // Without a room, urgency falls back to "normal", so the banner stays hidden.
                val urgency = room?.urgency ?: "normal"
                AnimatedVisibility(
                    visible = urgency == "important" || urgency == "urgent",
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    with(ChatUrgencyContent(urgency)) { invoke() }
                }

                // weight(1f) gives the list all the height left between the header and the
                // composer or the ended note.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = LazyLinesContent(linesState, this@ChatActivity, powder, warm),
                )

                // Once the room has ended a note takes the composer's place.
                if (room != null && room.ended) {
                    // Once the room has ended the composer is gone, so nothing more can be typed.
                    Surface(Modifier.fillMaxWidth(), color = scheme.secondaryContainer) { ChatEndedContent(scheme)() }
                } else {
                    Surface(color = scheme.surface.copy(alpha = 0.94f)) {
                        ChatComposerRow(marchPhase, rainbowPhase, room, draft, composerFocused, scope, this@ChatActivity)
                    }
                }
            }

            // Drawn after the column so the viewer sits above the chat. Its dismiss goes through
            // closeViewer, the same path back uses.
            viewing?.let { MediaViewer(it) { closeViewer() } }

            // Dissolve a closed view-once item out of its bubble.
            LaunchedEffect(poofRequest) {
                // Bursts 60 particles at the requested point. Resetting the value to null makes
                // the next close a change of key again, even if it lands on the same position.
                poofRequest?.let { powder.burst(it, 60, poof = true) }
                poofRequest = null
            }
            // Laid last, so the particles draw over both the chat and the viewer.
            PowderLayer(powder, Modifier.fillMaxSize())
        }
    }

    // ---- media ----

    fun openMedia(line: ChatController.Line) {
        // Media opens only for a line that has both an id and media. A view-once line is refused
        // once it has been opened here or its media is marked "destroyed".
        val messageId = line.id ?: return
        val media = line.media ?: return
        if (line.viewOnce && (messageId in openedIds || line.mediaState == "destroyed")) return

        // Record the open before the viewer shows.
        ChatMedia.markOpened(applicationContext, line.sessionId, messageId, line.viewOnce, media.mediaId)
        // Only view-once ids are tracked in memory, so ordinary media can be opened any number of
        // times.
        if (line.viewOnce) openedIds = openedIds + messageId
        viewing = ChatViewing(line.sessionId, messageId, media, line.viewOnce)

        // The flush runs on lifecycleScope, off the open path, so the viewer shows without waiting
        // for it.
        lifecycleScope.launch {
            // Flush the recorded views.
            ChatMedia.flushViewed(applicationContext)
        }
    }

    fun closeViewer() {
        // Returns at once when no viewer is open, so repeated calls from back, onStop or the
        // viewer are harmless.
        val v = viewing ?: return
        viewing = null
        if (v.viewOnce) {
            // The burst starts at the bubble's last recorded center, or at the screen center if
            // that bubble was never laid out.
            poofRequest = bubbleCenters[v.messageId] ?: screenCenter
            // View-once media is removed from the local cache too.
            ChatMedia.cacheFile(applicationContext, v.media.mediaId).delete()
        }
        lifecycleScope.launch {
            // Flush the recorded views.
            ChatMedia.flushViewed(applicationContext)
        }
    }

    // ---- bubbles ----

    @Composable
    private fun bubbleMaxWidth(): Dp = (LocalConfiguration.current.screenWidthDp * 0.8f).dp

    /**
     * Shows nothing for a time of zero or below. The label is formatted once per time value as
     * HH:mm in the default locale, so a time at 14:05 reads "14:05".
     */
    @Composable
    private fun ColumnScope.Timestamp(atMs: Long, ink: Color) {
        if (atMs <= 0L) return
        val label = remember(atMs) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(atMs)) }
        Text(label, modifier = Modifier.align(Alignment.End), color = ink.copy(alpha = 0.85f), fontSize = 14.sp)
    }

    /**
     * Lines with fromParent get the persona avatar, name, accent color, media and entrance
     * animation. All other lines are plain right-aligned bubbles in the primary color.
     */
    @Composable
    fun Bubble(line: ChatController.Line, powder: PowderSystem, warm: Boolean) {
        val scheme = MaterialTheme.colorScheme
        if (line.fromParent) {
            val persona = line.persona ?: assistantPersona
            // An accent that cannot be parsed falls back to the fixed hex given, and the text
            // color is derived from whichever accent results.
            val accent = ChatScene.parseColor(persona.accentColor, "#7C4DFF")
            val onAccent = ChatScene.onColor(accent)
            // A blank persona name falls back to the assistant's name.
            val name = persona.name.takeUnless { it.isBlank() } ?: assistantPersona.name
            // One-time entrance, skipped under reduced motion.
            val animate = !rememberReducedMotion() && line.animateIn && line.id != null &&
                line.id !in animatedIds
            // A bubble due to animate starts at 60% scale; every other bubble starts at full size,
            // so the effect below skips it.
            val scale = remember(line.id) { Animatable(if (animate) 0.6f else 1f) }
            var center by remember(line.id) { mutableStateOf<Offset?>(null) }
            // Waits until the avatar has reported its position, which happens only when animating.
            // The id is added to animatedIds before the animation runs, so a later recomposition
            // or return to the list does not play it again; a scale already at 1 ends the effect.
            LaunchedEffect(line.id, center != null) {
                val id = line.id ?: return@LaunchedEffect
                if (center == null || scale.value >= 1f) return@LaunchedEffect
                animatedIds += id
                scale.animateTo(1f)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // The position itself is not used. It only turns center non-null, which lets the
                // entrance start after the first layout.
                Box(Modifier.onGloballyPositioned { if (animate) center = it.boundsInRoot().center }) {
                    PersonaAvatar(persona, 28.dp)
                }
                Spacer(Modifier.width(6.dp))
                Surface(
                    modifier = Modifier
                        .widthIn(max = bubbleMaxWidth())
                        .onGloballyPositioned { coords ->
                            line.id?.let { bubbleCenters[it] = coords.boundsInRoot().center }
                        }
                        .graphicsLayer {
                            // Reading the scale inside graphicsLayer applies each animation frame
                            // to the drawn layer without recomposing the bubble.
                            scaleX = scale.value
                            scaleY = scale.value
                        },
                    shape = RoundedCornerShape(16.dp),
                    color = accent,
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(name, color = onAccent.copy(alpha = 0.8f), fontSize = 12.sp)
                        if (line.media != null) {
                            // A view-once item opened here reads as spent.
                            val opened = line.id?.let { it in openedIds } == true
                            MediaBubbleContent(line, opened, onAccent) { openMedia(line) }
                        }
                        Text(line.body, color = onAccent)
                        Timestamp(line.atMs, onAccent)
                    }
                }
            }
            return
        }
        // Lines not from the parent show no name, avatar or media, only the body and time.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Surface(
                modifier = Modifier.widthIn(max = bubbleMaxWidth()),
                shape = RoundedCornerShape(16.dp),
                color = scheme.primary,
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(line.body, color = scheme.onPrimary)
                    Timestamp(line.atMs, scheme.onPrimary)
                }
            }
        }
    }

    /**
     * ENDED_LINGER_MS and POLL_MS are both 2500 ms. HOLDER keys the suppression that onStart takes
     * and onStop releases.
     */
    companion object {
        /** How long the "Ended" banner stays on screen before the chat closes itself. */
        private const val ENDED_LINGER_MS = 2500L
        /** Holder key for the lock-overlay suppression. */
        private const val HOLDER = "chat"
        /** The wait between chat polls. */
        internal const val POLL_MS = 2500L
    }
}
