package zw.co.localhost.tuckmein.chat

import android.content.Context
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.net.CommandDispatcher
import zw.co.localhost.tuckmein.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<ChatActivity>? = null

    @Before fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        ChatController.clear()
    }

    @After fun tearDown() { scenario?.close() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The parent opens chat [SID] with [lines]; chat_open opens the screen, whose first poll shows them. */
    private fun openChat(vararg lines: String) {
        BackendStandIn.openChat(SID)
        lines.forEach { BackendStandIn.postChat(SID, it) }
        val job = CoroutineScope(Dispatchers.Main).launch {
            CommandDispatcher.apply(app, "chat_open", mapOf("sessionId" to "$SID"))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(job.isCompleted)
        scenario = ActivityScenario.launch(ChatActivity::class.java)
        compose.waitUntil(5_000) { shown(lines.last()) }
    }

    @Test fun chatOpenShowsTheBackendsMessagesInOrder() {
        openChat("first", "second", "third")
        val tops = listOf("first", "second", "third").map { compose.onNodeWithText(it).getBoundsInRoot().top }
        assertTrue(tops[0] < tops[1] && tops[1] < tops[2])
    }

    @Test fun sentLineShowsAtOnceThenWithServerIdAndOnlyOnce() {
        openChat("hi")
        val states = mutableListOf<List<ChatController.Line>>()
        val rec = CoroutineScope(Dispatchers.Unconfined).launch { ChatController.lines.collect { states += it } }
        compose.onNode(hasSetTextAction()).performTextInput("hello there")
        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(5_000) { ChatController.lines.value.any { it.body == "hello there" && it.id != null } }
        rec.cancel()
        assertTrue(states.any { s -> s.any { it.body == "hello there" && it.id == null } })
        // The next poll returns the same message from the server: it must not show twice.
        BackendStandIn.postChat(SID, "reply")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        compose.waitUntil(5_000) { shown("reply") }
        assertEquals(1, compose.onAllNodesWithText("hello there").fetchSemanticsNodes().size)
    }

    @Test fun sendAnswered409EndsTheSession() {
        openChat("hi")
        BackendStandIn.failWith("/api/chat/$SID/messages", 409)
        compose.onNode(hasSetTextAction()).performTextInput("too late")
        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(5_000) { ChatController.session.value?.ended == true }
    }

    @Test fun closeRefused403MakesTheChatMandatoryAndKeepsTheScreen() {
        openChat("hi")
        BackendStandIn.failWith("/api/chat/$SID/close", 403)
        compose.onNodeWithText("Close").performClick()
        compose.waitUntil(5_000) { ChatController.session.value?.mandatory == true }
        compose.onNodeWithText("Close").assertDoesNotExist()
        assertEquals(Lifecycle.State.RESUMED, scenario!!.state)
    }

    @Test fun pollRefused403LocksOutAndClosesTheScreen() {
        BackendStandIn.failWith("/api/chat/$SID", 403)
        BackendStandIn.openChat(SID)
        ChatController.open(app, SID, mandatory = true)
        scenario = ActivityScenario.launch(ChatActivity::class.java)
        compose.waitUntil(5_000) { ChatController.isLockedOut() }
        shadowOf(Looper.getMainLooper()).idle()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
        assertTrue(!ChatController.mandatoryOpen())
    }

    @Test fun viewOnceImageOpenedOnceShowsOpenedAndSendsItsReceipt() {
        val url = BackendStandIn.addMedia("p.png", byteArrayOf(1, 2, 3))
        val id = BackendStandIn.postChatMedia(SID, """{"mediaId":9,"type":"image","url":"$url"}""", viewOnce = true)
        openChat("look")
        compose.onNodeWithText("Photo · view once", substring = true).performClick()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { BackendStandIn.uploads("chat_viewed").isNotEmpty() }
        assertTrue(shown("Opened"))
        assertTrue(""""messageId":$id""" in BackendStandIn.uploads("chat_viewed").single())
        assertTrue(id in ChatMedia.openedIds(app))
    }

    @Test fun viewReceiptsStayQueuedWhileTheBackendFails() = runBlocking {
        ChatMedia.markOpened(app, SID, 5, true, 9)
        BackendStandIn.failWith("/api/chat/viewed", 500)
        ChatMedia.flushViewed(app)
        BackendStandIn.failWith("/api/chat/viewed", null)
        ChatMedia.flushViewed(app)
        ChatMedia.flushViewed(app)
        assertEquals(1, BackendStandIn.uploads("chat_viewed").size)
    }

    @Test fun parseColorOfABadHexGivesTheDefault() {
        assertEquals(Color(0xFF7C4DFF), ChatScene.parseColor("#12zz45"))
        assertEquals(Color(0xFF00FF00), ChatScene.parseColor(null, "#00FF00"))
    }

    private companion object { const val SID = 7L }
}
