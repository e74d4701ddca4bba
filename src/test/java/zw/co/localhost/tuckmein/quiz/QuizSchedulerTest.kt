/*
 * Calls QuizScheduler.tick by hand at the current time and reads its effects from Robolectric
 * shadows: posted notifications, and the next started activity, which must be QuizActivity with an
 * assignmentId extra. QUIZ_GRAPH, declared here, is also used by QuizActivityTest. One test pulls
 * a quiz through SyncWorker and expects one notification and one launch per period; the other
 * stores a mandatory quiz and expects a new launch on every tick until QuizActivity is resumed
 * showing it.
 */
package zw.co.localhost.tuckmein.quiz

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.net.QuizAssignmentDto
import zw.co.localhost.tuckmein.net.SyncWorker
import zw.co.localhost.tuckmein.net.offMain
import zw.co.localhost.tuckmein.net.waitFor
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.prompt.PromptVisibility
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

/** A single-choice, a multi-choice and a text question, then the end. */
internal const val QUIZ_GRAPH = """{"start":"q1","nodes":[
{"key":"q1","kind":"question","title":"Sky colour?","questionType":"single",
 "options":[{"key":"a","label":"Blue","correct":true,"next":"q2"},{"key":"b","label":"Green","next":"q2"}]},
{"key":"q2","kind":"question","title":"Even numbers?","questionType":"multi","next":"q3",
 "options":[{"key":"x","label":"Two","correct":true},{"key":"y","label":"Three"},{"key":"z","label":"Four","correct":true}]},
{"key":"q3","kind":"question","title":"Say hi","questionType":"text","next":"end"},
{"key":"end","kind":"end","title":"All done"}]}"""

@RunWith(RobolectricTestRunner::class)
class QuizSchedulerTest {
    // Its clock drives the screen's endless rainbow animation while the looper is turned by hand.
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The application's shadow, used to read and clear started activities.
     */
    private val app = shadowOf(ctx as android.app.Application)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Resets PromptVisibility's quiz-resumed flag, so a previous test cannot make a quiz look
        // already on screen.
        PromptVisibility.setQuizResumed(false)
    }

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    /**
     * Every tick uses the real current time and tells the scheduler that chat does not own the
     * screen.
     */
    private fun tick() = runBlocking { QuizScheduler.tick(ctx, System.currentTimeMillis(), chatOwnsScreen = false) }

    /**
     * nextStartedActivity takes one recorded start, or null if nothing was launched; any launch
     * must be QuizActivity, and -1 stands for a missing id.
     */
    private fun launchedId(): Long? = app.nextStartedActivity?.let {
        assertEquals(QuizActivity::class.java.name, it.component?.className)
        it.getLongExtra("assignmentId", -1)
    }

    @Test fun pulledQuizBecomesDueThenNotifiesAndLaunchesOncePerPeriod() {
        BackendStandIn.start()
        Settings.setPaired(ctx, true)
        BackendStandIn.setPullField(
            "quizzes",
            """[{"assignmentId":81,"quizId":1,"title":"Maths","category":"math","graphJson":${JSONObject.quote(QUIZ_GRAPH)}}]""",
        )
        offMain { SyncWorker.syncOnce(ctx) }

        tick()
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        // The notification text must be the quiz title, read from the android.text extra.
        assertEquals("Maths", posted[0].extras.getString("android.text"))
        assertEquals(81L, launchedId())
        // A second tick in the same period must launch nothing.
        tick()
        assertNull(launchedId())
    }

    @Test fun mandatoryQuizIsRelaunchedUntilItIsOnScreen() {
        runBlocking {
            QuizScheduler.persistFromPull(ctx, listOf(QuizAssignmentDto(82, 1, mandatory = true, graphJson = QUIZ_GRAPH)))
        }
        tick()
        assertEquals(82L, launchedId())
        // While a mandatory quiz is not on screen, the next tick launches it again.
        tick()
        assertEquals(82L, launchedId())

        ActivityScenario.launch<QuizActivity>(PromptNotifications.quizIntent(ctx, 82)).use {
            // Waits for both the resumed flag and the activity's own assignment id before ticking.
            waitFor { PromptVisibility.quizResumed && QuizActivity.currentAssignmentId == 82L }
            // Drops every start recorded so far, so only a launch made by the next tick would be
            // seen.
            app.clearNextStartedActivities()
            tick()
            assertNull(launchedId())
        }
    }
}
