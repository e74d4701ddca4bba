package zw.co.localhost.tuckmein.enroll

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

/** Opens the screen against the stand-in (which knows HILL2024) and submits [code]. */
private fun ComposeTestRule.submit(code: String) {
    BackendStandIn.start()
    BackendStandIn.addEnrollCode("HILL2024", "Grade 5", "Hillside")
    ActivityScenario.launch(EnrollActivity::class.java)
    onNodeWithText("Enrolment code").performTextInput(code)
    onNodeWithText("Submit").performClick()
}

private fun stopStandIn() {
    BackendStandIn.reset()
    BackendStandIn.stop()
}

@RunWith(RobolectricTestRunner::class)
class EnrollActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = stopStandIn()

    @Test fun unknownCodeShowsError() {
        compose.submit("NOPE0000")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("HTTP 404", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertNull(Settings.getSchoolCohort(ctx))
    }
}

/**
 * Queued rather than unconfined effects, so the screen's coroutine comes back to the main thread
 * (as it does in the app) before it shows its toast.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EnrollCohortTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = stopStandIn()

    @Test fun goodCodeStoresCohort() {
        compose.submit("hill2024")
        compose.waitUntil(10_000) { Settings.getSchoolCohort(ctx) != null }
        assertEquals("Hillside · Grade 5", Settings.getSchoolCohort(ctx))
    }
}
