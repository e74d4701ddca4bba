package zw.co.localhost.tuckmein.enroll

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.net.waitFor
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

/**
 * Drives the screen through its semantics without a compose test rule: under the rule's
 * unconfined effects the screen's coroutine would resume on the IO thread, where its toast can't
 * be shown, instead of on the main thread as in the app.
 */
@RunWith(RobolectricTestRunner::class)
class EnrollActivityTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<EnrollActivity>

    @Before fun setUp() {
        BackendStandIn.start()
        BackendStandIn.addEnrollCode("HILL2024", "Grade 5", "Hillside")
        scenario = ActivityScenario.launch(EnrollActivity::class.java)
    }

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    /** The node whose text contains [text], or null. */
    private fun node(text: String): SemanticsNode? {
        var found: SemanticsNode? = null
        scenario.onActivity { a ->
            val composeView = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val root = (composeView.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode
            found = generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }
        }
        return found
    }

    private fun submit(code: String) {
        // Robolectric's test thread is the main thread, so the actions run where the UI's would.
        node("Enrolment code")!!.config[SemanticsActions.SetText].action!!(AnnotatedString(code))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        node("Submit")!!.config[SemanticsActions.OnClick].action!!()
    }

    @Test fun goodCodeStoresCohort() {
        submit("hill2024")
        waitFor { Settings.getSchoolCohort(ctx) != null }
        assertEquals("Hillside · Grade 5", Settings.getSchoolCohort(ctx))
    }

    @Test fun unknownCodeShowsError() {
        submit("NOPE0000")
        waitFor { node("HTTP 404") != null }
        assertNull(Settings.getSchoolCohort(ctx))
    }
}
