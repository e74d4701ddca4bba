package zw.co.localhost.tuckmein.enroll

import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

/**
 * Under the compose test rule's unconfined effects the screen's coroutine resumes on the IO thread
 * that answered, not on the main thread as in the app; this lets its toast be built there.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Unit
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class EnrollActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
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
