package zw.co.localhost.tuckmein.chat

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import zw.co.localhost.tuckmein.net.ActiveChatDto
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.ChatMediaDto
import zw.co.localhost.tuckmein.net.ChatPersonaDto
import zw.co.localhost.tuckmein.net.ChatSendBody
import zw.co.localhost.tuckmein.net.ChatWallpaperDto
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.prompt.PromptVisibility

/**
 * Process-wide chat state, keyed by the chat session id: the open session
 * and its transcript lines.
 */
object ChatController {
    private const val TAG = "ChatController"

    data class Line(
        /** Server message id once known; null while pending. */
        val id: Long?,
        val fromParent: Boolean,
        val senderName: String?,
        val body: String,
        val atMs: Long,
        /** Client-generated id of a child-authored line, used to match it
         *  with the server's acknowledgement. */
        val clientId: String? = null,
        val failed: Boolean = false,
        /** The sending persona stamped on the message. */
        val persona: ChatPersonaDto? = null,
        /** Freshly-arrived parent line (not part of the first backfill). */
        val animateIn: Boolean = false,
        /** Media metadata when this line carries media; null for plain text. */
        val media: ChatMediaDto? = null,
        val viewOnce: Boolean = false,
        val mediaState: String = "none",
        /** The chat session this line belongs to. */
        val sessionId: Long = 0L,
    )

    data class Session(
        val sessionId: Long,
        val mandatory: Boolean,
        /** Session ended while the chat UI is visible. Cleared on the next
         *  real open. */
        val ended: Boolean = false,
        /** The current persona, updated by every poll from the session row. */
        val persona: ChatPersonaDto? = null,
        /** Optional per-session wallpaper, updated by every poll. */
        val wallpaper: ChatWallpaperDto? = null,
        /** Urgency read from the live poll ("normal" by default). */
        val urgency: String = "normal",
    )

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _lines = MutableStateFlow<List<Line>>(emptyList())
    val lines: StateFlow<List<Line>> = _lines.asStateFlow()

    /** Set when the backend refuses this device the chat (a poll answered 403); cleared by a
     *  fresh [open]. */
    @Volatile private var lockedOut = false

    private val _accessRevoked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emits when the backend refuses this device the chat; the chat screen closes on it. */
    val accessRevoked: SharedFlow<Unit> = _accessRevoked.asSharedFlow()

    /** The backend has refused this device the chat since the last fresh [open]. */
    fun isLockedOut(): Boolean = lockedOut

    /** Highest remote message id seen; the poll's `since` cursor. */
    @Volatile private var lastMessageId: Long = 0L

    /** A mandatory session is open and not ended. */
    fun mandatoryOpen(): Boolean {
        val s = _session.value ?: return false
        return s.mandatory && !s.ended
    }

    /**
     * Open (or resume) a session. Re-opening the same live session id keeps
     * the transcript and only updates `mandatory`.
     */
    fun open(context: Context, sessionId: Long, mandatory: Boolean) {
        val current = _session.value
        // An ended session counts as fresh even with the same id, so reopening it starts an empty
        // transcript and a zero cursor instead of resuming the old lines.
        val fresh = current == null || current.sessionId != sessionId || current.ended
        if (fresh) {
            _lines.value = emptyList()
            lastMessageId = 0L
        }
        _session.value = when {
            // The explicit null check lets the else branch use `current` without a null assertion.
            current == null || fresh -> Session(sessionId, mandatory)
            else -> current.copy(mandatory = mandatory)
        }
        if (fresh) {
            // A new session may raise its own urgent alert.
            urgentAlertedFor = null
            lockedOut = false
            // Only voluntary sessions get the tray notification.
            if (!mandatory) PromptNotifications.showChat(context)
            if (PromptVisibility.isInteractive(context)) {
                PromptNotifications.launchChat(context)
            }
        } else if (!mandatory && current?.mandatory == true && !PromptVisibility.chatResumed) {
            // Mandatory → voluntary downgrade: restore tray access, but
            // only while the activity isn't visibly open.
            PromptNotifications.showChat(context, current.persona?.name)
        }
    }

    /** Ends the given session; while the chat UI is showing it stays marked ended. */
    fun close(context: Context, sessionId: Long) {
        val current = _session.value ?: return
        if (current.sessionId != sessionId) return
        PromptNotifications.cancelChat(context)
        // While the chat activity is visible the session is marked ended rather than cleared, so
        // the transcript stays on screen. Polling stops because poll returns early on an ended
        // session.
        if (PromptVisibility.chatResumed) {
            _session.value = current.copy(ended = true)
        } else {
            clear()
        }
    }

    fun clear() {
        _session.value = null
        _lines.value = emptyList()
        lastMessageId = 0L
    }

    /**
     * Aligns local state with the server's active chat: [active] is null
     * when no chat is active.
     */
    fun reconcile(context: Context, active: ActiveChatDto?) {
        val current = _session.value
        when {
            // The server has no active chat but a live one is open locally.
            active == null && current != null && !current.ended ->
                close(context, current.sessionId)
            active != null -> {
                // Including `ended` means an ended local session is reopened fresh when the server
                // still reports a chat with that same id.
                val changed = current == null ||
                    current.sessionId != active.sessionId ||
                    current.mandatory != active.mandatory ||
                    current.ended
                if (changed) open(context, active.sessionId, active.mandatory)
            }
        }
    }

    /** Session id the urgent alert last fired for, so it fires once per
     *  session (plus on new parent lines). Cleared in [open] on a fresh
     *  session, not in [close]. */
    @Volatile private var urgentAlertedFor: Long? = null

    /** One poll tick: fetch newer lines, merge, track the session row. */
    suspend fun poll(context: Context) {
        val session = _session.value ?: return
        if (session.ended) return
        // A zero cursor sends no `since`, so the first poll of a fresh session asks for the whole
        // history.
        val since = lastMessageId.takeIf { it > 0 }
        val resp = try {
            Api.client(context).chatPoll(session.sessionId, since)
        } catch (e: Throwable) {
            Log.w(TAG, "poll failed: $e")
            // A 403 is the backend refusing this device: end the session and close the screen.
            if ((e as? HttpException)?.code() == 403) {
                lockedOut = true
                close(context, session.sessionId)
                _accessRevoked.tryEmit(Unit)
            }
            // Otherwise the cursor and session are left untouched, so the next tick retries from
            // the same point.
            return
        }
        // Closed or replaced while the request ran: the answer is stale.
        if (_session.value != session) return
        if (resp.messages.isNotEmpty()) {
            // The first poll of a fresh session backfills history; none of
            // it animates in, only later parent arrivals do.
            val backfill = lastMessageId == 0L
            // The cursor only moves forward. With the cursor at 40 and messages 41 to 45 arriving,
            // it becomes 45. The backfill flag above must be read before this line changes the
            // cursor.
            lastMessageId = maxOf(lastMessageId, resp.messages.maxOf { it.id })
            _lines.update { current ->
                val seen = current.mapNotNull { it.id }.toHashSet()
                current + resp.messages.filter { it.id !in seen }.map {
                    Line(
                        id = it.id,
                        fromParent = it.sender == "parent",
                        senderName = it.senderName,
                        body = it.body,
                        atMs = it.createdAtMs,
                        persona = it.persona,
                        animateIn = !backfill && it.sender == "parent",
                        media = it.media,
                        viewOnce = it.viewOnce,
                        mediaState = it.mediaState,
                        sessionId = session.sessionId,
                    )
                }
            }
        }
        ChatMedia.flushViewed(context)
        val s = resp.session
        // A session row with a different id also ends this session, even though the server is
        // still active.
        if (s == null || s.status == "closed" || s.id != session.sessionId) {
            // No session row, closed on the server, or a different session:
            // end this one locally.
            close(context, session.sessionId)
        } else {
            // Track the current mandatory flag, persona, wallpaper and urgency.
            val next = session.copy(
                mandatory = s.mandatory,
                persona = s.persona,
                wallpaper = s.wallpaper,
                urgency = s.urgency,
            )
            if (next != session) _session.value = next
            // Urgent sessions alert once per session id.
            if (s.urgency == "urgent") {
                val alerted = urgentAlertedFor
                // Switching to a different urgent session id fires the alert again.
                if (alerted == null || alerted != s.id) {
                    urgentAlertedFor = s.id
                    ChatScene.urgentAlert(context)
                } else if (resp.messages.any { it.sender == "parent" }) {
                    // A new parent line in an already-alerted urgent session
                    // alerts again.
                    ChatScene.urgentAlert(context)
                }
            }
        }
    }

    /** Send one child message: optimistic bubble, then POST + reconcile. */
    suspend fun send(context: Context, text: String) {
        val session = _session.value ?: return
        // Trimming happens before the 1000-character cap. Input of only whitespace returns without
        // adding a line or calling the server.
        val trimmed = text.trim().take(1000)
        if (trimmed.isEmpty()) return
        val clientId = UUID.randomUUID().toString()
        _lines.update {
            it + Line(
                id = null,
                fromParent = false,
                senderName = null,
                body = trimmed,
                atMs = System.currentTimeMillis(),
                clientId = clientId,
            )
        }
        val resp = runCatching {
            Api.client(context).chatSend(
                session.sessionId,
                ChatSendBody(trimmed, clientId),
            )
        }
        val echoed = resp.getOrNull()?.id
        _lines.update { current ->
            when {
                // A line with the acknowledged id is already present: drop
                // the pending twin so the message renders exactly once.
                echoed != null && current.any { it.id == echoed } ->
                    current.filterNot { it.clientId == clientId }
                else -> current.map {
                    if (it.clientId == clientId) {
                        // Without an acknowledged id the line stays in the transcript, flagged
                        // failed, rather than being removed.
                        if (echoed != null) it.copy(id = echoed) else it.copy(failed = true)
                    } else {
                        it
                    }
                }
            }
        }
        if (resp.isFailure) {
            val code = (resp.exceptionOrNull() as? HttpException)?.code()
            // Only a 409 ends the session locally. Other failures leave the session open with the
            // failed line.
            if (code == 409) close(context, session.sessionId)
        }
    }

    /** The child's own close request. Returns true when the UI may leave. */
    suspend fun closeByChild(context: Context): Boolean {
        // With no open session there is nothing to close, so the UI may leave.
        val session = _session.value ?: return true
        return try {
            Api.client(context).chatClose(session.sessionId)
            PromptNotifications.cancelChat(context)
            clear()
            true
        } catch (e: HttpException) {
            when (e.code()) {
                403 -> {
                    // Refused: treat the session as mandatory.
                    _session.value = session.copy(mandatory = true)
                    false
                }
                // A 404 or 409 clears local state just as success does.
                404, 409 -> {
                    // Gone or already closed — same outcome as success.
                    clear()
                    true
                }
                else -> false
            }
        } catch (e: Exception) {
            Log.w(TAG, "close failed: $e")
            false
        }
    }
}
