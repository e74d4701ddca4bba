package zw.co.localhost.tuckmein.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.pair.PairingActivity
import zw.co.localhost.tuckmein.util.Settings

@RunWith(AndroidJUnit4::class)
class SetupActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<SetupActivity>()

    private fun start() {
        rule.onNodeWithText("Let's teach this phone").assertExists()
        rule.onAllNodesWithText("Start")[0].performScrollTo().performClick()
    }

    /** The "N / 10" counter in the brand strip. */
    private fun doneCount(): Int =
        rule.onNode(hasText(" / 10", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringBefore(" /").toInt()

    @Test
    fun opensOnWelcomeAndReachesFirstStep() {
        start()
        rule.onNodeWithText("STEP 1 OF 10").assertExists()
        rule.onNodeWithText("Take charge of bedtime").assertExists()
    }

    @Test
    fun grantedStepCountsAsDoneOnResume() {
        val before = doneCount()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(before + 1, doneCount())
    }

    @Test
    fun manualMarkThenUndo() {
        start()
        rule.onNodeWithText("Open settings").performScrollTo().performClick()
        assertTrue(Settings.setupAttempted(rule.activity, "admin"))
        rule.onNodeWithText("I've turned it on").assertExists()
        // A marked step advances the pager; hold the clock so the page stays on screen (and click
        // through semantics, since scrolling needs frames).
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("I've turned it on").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(Settings.manualGranted(rule.activity, "admin"))
        rule.mainClock.advanceTimeUntil { rule.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Undo").performSemanticsAction(SemanticsActions.OnClick)
        assertFalse(Settings.manualGranted(rule.activity, "admin"))
    }

    @Test
    fun pairStepOpensPairingActivity() {
        start()
        repeat(10) {
            if (rule.onAllNodesWithText("Connect to the parent app").fetchSemanticsNodes().isEmpty()) {
                rule.onNode(hasText("Skip") or hasText("Next")).performClick()
            }
        }
        rule.onNodeWithText("Open settings").performScrollTo().performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, started.component?.className)
    }
}
