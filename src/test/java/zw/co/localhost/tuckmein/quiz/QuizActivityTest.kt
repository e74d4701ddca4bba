/*
 * Plays quizzes through QuizActivity's Compose screen and checks what each quiz leaves behind.
 * open stores a QUIZ_GRAPH assignment as a pull would and launches the activity from the
 * notification intent; answer taps options and then Submit; attempt decodes the newest pending
 * attempt for an assignment from the quiz DAO. The reward test then starts BackendStandIn and
 * flushes QuizOutbox to see its stored attempt uploaded, while the other test checks a dismissed
 * attempt that holds a wrong multi answer.
 */
package zw.co.localhost.tuckmein.quiz

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.QuizAssignmentDto
import zw.co.localhost.tuckmein.net.QuizAttemptBody
import zw.co.localhost.tuckmein.net.offMain
import zw.co.localhost.tuckmein.net.waitFor
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

@RunWith(RobolectricTestRunner::class)
class QuizActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val dao get() = ScheduleStore.get(ctx).quizDao()
    /**
     * The Moshi adapter from Api is used both for stored attempt JSON and for uploaded bodies.
     */
    private val bodies = Api.moshi.adapter(QuizAttemptBody::class.java)

    @Before fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    private fun open(dto: QuizAssignmentDto): ActivityScenario<QuizActivity> {
        // Stores the assignment as a pull would, so the activity can find it by id.
        runBlocking { QuizScheduler.persistFromPull(ctx, listOf(dto)) }
        return ActivityScenario.launch<QuizActivity>(PromptNotifications.quizIntent(ctx, dto.assignmentId)).also {
            // Returns only once the first question's title is on screen.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sky colour?")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Taps the options, then Submit, and lets the right/wrong mark run out. */
    private fun answer(vararg labels: String) {
        labels.forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("Submit").performClick()
        // Moves only the compose test clock by 1 s, then waits for idle so the next question is
        // composed before the next tap.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
    }

    private fun attempt(id: Long): QuizAttemptBody = runBlocking {
        // last picks the newest row for this assignment when several attempts were written.
        bodies.fromJson(dao.pendingAttempts().last { it.assignmentId == id }.bodyJson)!!
    }

    @Test fun passingARewardQuizShowsTheScoreGrantsMinutesAndUploads() {
        // Reward trigger worth 20 minutes; BackendStandIn is only started after the quiz, further
        // down.
        val reward = QuizAssignmentDto(71, 1, trigger = "reward", rewardMinutes = 20, graphJson = QUIZ_GRAPH)
        open(reward).use {
            answer("Blue")
            // Two and Four are both correct picks for q2, with nothing wrong chosen.
            answer("Two", "Four")
            // q3 is a text question, and its field is found as the one node that accepts text
            // input.
            compose.onNode(hasSetTextAction()).performTextInput("hi")
            compose.onNodeWithText("Submit").performClick()
            compose.onNodeWithText("Finish").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("You passed!")).fetchSemanticsNodes().isNotEmpty() }
            // The screen must show 2 of 2 at 100%, and two reward attempts left today.
            compose.onNodeWithText("Score 2 of 2 (100%)").assertExists()
            compose.onNodeWithText("You earned 20 extra minutes").assertExists()
            compose.onNodeWithText("Reward attempts left today: 2").assertExists()
        }
        val sent = attempt(71)
        // answers[2] is the text question's answer, stored as typed.
        assertEquals(listOf("completed", "hi"), listOf(sent.status, sent.answers[2].text))
        assertEquals(20, sent.rewardMinutes)
        runBlocking {
            // unlockUntil must exceed now plus 19 minutes, which leaves one minute of slack under
            // the 20 granted.
            assertTrue(ScheduleStore.get(ctx).deviceStateDao().get()!!.unlockUntil > System.currentTimeMillis() + 19 * 60_000L)
            // Finishing must leave the assignment with no activeClientId.
            assertNull(dao.assignment(71)!!.activeClientId)
        }

        BackendStandIn.start()
        // The device is marked paired only now, just before the queued attempt is flushed.
        Settings.setPaired(ctx, true)
        offMain { QuizOutbox.flush(ctx) }
        val uploaded = BackendStandIn.uploads("quiz_attempt").map { bodies.fromJson(it)!! }
        // Matched to the stored attempt by clientId, with status completed and a score of 100
        // percent.
        assertTrue(uploaded.any { it.clientId == sent.clientId && it.status == "completed" && it.scorePct == 100 })
    }

    @Test fun aWrongMultiAnswerIsGradedWrongAndNotNowDismisses() {
        open(QuizAssignmentDto(72, 1, graphJson = QUIZ_GRAPH)).use { scenario ->
            answer("Blue")
            // Picking Three instead of Four makes the multi answer wrong.
            answer("Two", "Three")
            lateinit var activity: QuizActivity
            // The activity is captured so the test can poll isFinishing after Not now.
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Not now").performClick()
            waitFor { activity.isFinishing }
        }
        val sent = attempt(72)
        assertEquals("dismissed", sent.status)
        // Only two graded answers are recorded, q1 right and q2 wrong, because the quiz was
        // dismissed before q3.
        assertEquals(listOf(true, false), sent.answers.map { it.correct })
    }
}
