/*
 * Exercises PairingActivity's Compose screen under two ordered rules. The rule with order 0
 * prepares BackendStandIn before the rule with order 1 launches the activity, so the screen never
 * starts against an unprepared backend. Tests wait for the code to be cached in Settings and drawn
 * as one-character tiles, then check what Copy puts on the clipboard.
 */
package zw.co.localhost.tuckmein.pair

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

@RunWith(AndroidJUnit4::class)
class PairingActivityTest {
    /** Runs before the activity starts: a fresh stand-in, failing pairing for the placeholder test. */
    @get:Rule(order = 0)
    val backend = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                BackendStandIn.start()
                BackendStandIn.reset()
                // Only tests whose names start with "placeholder" get a 503 from /api/pair, so
                // that test alone sees the unreachable message.
                if (d.methodName.startsWith("placeholder")) BackendStandIn.failWith("/api/pair", 503)
                // base.evaluate runs the inner rule, and with it the activity launch and the test
                // body.
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<PairingActivity>()

    /**
     * A getter, so the activity is looked up when a test uses it, after the rule has launched it.
     */
    private val clipboard get() = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Waits for the stand-in's code to reach the tiles and returns it. */
    private fun shownCode(): String {
        // Waits twice: once for the code in Settings, then for a node showing its first character,
        // so later lookups find the drawn tiles.
        rule.waitUntil(10_000) { Settings.cachedPairingCode(rule.activity) != null }
        val code = Settings.cachedPairingCode(rule.activity)!!
        rule.waitUntil(5_000) { rule.onAllNodesWithText(code.take(1)).fetchSemanticsNodes().isNotEmpty() }
        return code
    }

    @Test
    fun codeFromStandInShowsInTiles() {
        val code = shownCode()
        // The code must have six characters, and each of them must appear in some node.
        assertEquals(6, code.length)
        code.forEach { assertFalse(rule.onAllNodesWithText(it.toString()).fetchSemanticsNodes().isEmpty()) }
        rule.onNodeWithText("Waiting for the parent app to enter this code…").assertExists()
    }

    @Test
    fun copyPutsCodeOnClipboard() {
        val code = shownCode()
        rule.onNodeWithText("Copy").performClick()
        // The first clipboard item must equal the whole code.
        assertEquals(code, clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun placeholderCodeIsNotCopied() {
        // A stale pooled connection fails only at OkHttp's 10 s read timeout.
        rule.waitUntil(20_000) {
            // The 503 set by the rule must end in this message before Copy is tried.
            rule.onAllNodesWithText("Backend unreachable. Is the dev server running?").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Copy").performClick()
        // With no real code shown, Copy must leave the clipboard empty.
        assertFalse(clipboard.hasPrimaryClip())
    }
}
