/*
 * Compose UI tests for SetupActivity's ten-step setup wizard under Robolectric. They cover moving
 * from the welcome screen to steps, Back, Skip and Next navigation, and the brand strip's done
 * counter. They also cover manual marks stored through Settings and the pairing step starting
 * PairingActivity. Each test gets a fresh activity from the compose rule, and start() moves it
 * from welcome to step 1. doneCount parses the counter, so tests compare the count before and
 * after an action instead of a fixed total.
 */
package zw.co.localhost.tuckmein.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    /**
     * The get: target puts the annotation on the getter, where JUnit looks for rules in Kotlin.
     */
    @get:Rule
    val rule = createAndroidComposeRule<SetupActivity>()

    private fun start() {
        rule.onNodeWithText("Let's teach this phone").assertExists()
        // Index [0] picks the first of any nodes labelled Start.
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
        // The permission is granted while the activity runs. Moving it to STARTED and then back to
        // RESUMED makes it pause and resume, so the done count is rechecked only through the
        // resume path, and exactly one more step is expected.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(before + 1, doneCount())
    }

    @Test
    fun manualMarkAdvancesAndBackReachesUndo() {
        start()
        // Tapping Open settings must record an attempt under the "admin" key before the manual
        // mark is tried.
        rule.onNodeWithText("Open settings").performScrollTo().performClick()
        assertTrue(Settings.setupAttempted(rule.activity, "admin"))
        val before = doneCount()
        // The manual mark is checked three ways: stored in Settings, one more on the counter, and
        // the wizard moved on to step 2.
        rule.onNodeWithText("I've turned it on").performScrollTo().performClick()
        assertTrue(Settings.manualGranted(rule.activity, "admin"))
        assertEquals(before + 1, doneCount())
        rule.onNodeWithText("STEP 2 OF 10").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("STEP 1 OF 10").assertExists()
        // Undo on step 1 must clear the stored mark and bring the counter back to its starting
        // value.
        rule.onNodeWithText("Undo").performScrollTo().performClick()
        assertFalse(Settings.manualGranted(rule.activity, "admin"))
        assertEquals(before, doneCount())
    }

    @Test
    fun missingStepsButtonPassesDoneStepsToTheFirstPendingOne() {
        // A done step between the last page and the first pending step (admin, never active here).
        Settings.setManualGranted(rule.activity, "dnd", true)
        start()
        // Ten taps pass every step, pressing whichever of Skip or Next the current page shows.
        repeat(10) { rule.onNode(hasText("Skip") or hasText("Next")).performClick() }
        rule.onNodeWithText("Go to the missing steps").performScrollTo().performClick()
        rule.onNodeWithText("STEP 1 OF 10").assertExists()
    }

    @Test
    fun pairStepOpensPairingActivity() {
        start()
        repeat(10) {
            // Taps forward only while the pair step's heading is absent, so the loop stops on that
            // step without knowing its position.
            if (rule.onAllNodesWithText("Connect to the parent app").fetchSemanticsNodes().isEmpty()) {
                rule.onNode(hasText("Skip") or hasText("Next")).performClick()
            }
        }
        rule.onNodeWithText("Open settings").performScrollTo().performClick()
        // Robolectric records the started intent without launching it, so the test checks the
        // target class name.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, started.component?.className)
    }
}
