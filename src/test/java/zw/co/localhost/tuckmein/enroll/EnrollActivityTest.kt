package zw.co.localhost.tuckmein.enroll

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EnrollActivityTest {
    /** Queued (not unconfined) effects, so the screen's coroutine resumes on the main thread as in the app. */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        BackendStandIn.start()
        BackendStandIn.addEnrollCode("HILL2024", "Grade 5", "Hillside")
        ActivityScenario.launch(EnrollActivity::class.java)
    }

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    private fun submit(code: String) {
        compose.onNodeWithText("Enrolment code").performTextInput(code)
        compose.onNodeWithText("Submit").performClick()
    }

    @Test fun goodCodeStoresCohort() {
        submit("hill2024")
        compose.waitUntil(10_000) { Settings.getSchoolCohort(ctx) != null }
        assertEquals("Hillside · Grade 5", Settings.getSchoolCohort(ctx))
    }

    @Test fun unknownCodeShowsError() {
        submit("NOPE0000")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("HTTP 404", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertNull(Settings.getSchoolCohort(ctx))
    }
}
