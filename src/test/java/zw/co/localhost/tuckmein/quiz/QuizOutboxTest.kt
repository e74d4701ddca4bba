/*
 * Checks QuizOutbox.write and flush together. A completed attempt cannot be overwritten by an
 * in-progress one, a 503 from /api/quiz keeps both queued attempts, and a 422 drops them without
 * any recorded upload. pending lists the quiz DAO's queued client ids, filtered to the ob- prefix
 * used here.
 */
package zw.co.localhost.tuckmein.quiz

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.localhost.tuckmein.net.QuizAttemptBody
import zw.co.localhost.tuckmein.net.offMain
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.stubs.BackendStandIn
import zw.co.localhost.tuckmein.util.Settings

@RunWith(RobolectricTestRunner::class)
class QuizOutboxTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    private fun body(id: String, status: String) =
        QuizAttemptBody(id, 91, 1, status, 1L, 2L, 0, 0, 100, false, 0, emptyList(), null)

    private fun pending() = runBlocking {
        ScheduleStore.get(ctx).quizDao().pendingAttempts().map { it.clientId }.filter { it.startsWith("ob-") }
    }

    @Test fun finishedAttemptsStayFinalAndOnlyTransientFailuresKeepThemQueued() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        runBlocking {
            assertTrue(QuizOutbox.write(ctx, body("ob-1", "in_progress")))
            assertTrue(QuizOutbox.write(ctx, body("ob-1", "completed")))
            // Writing in_progress after completed returns false, so the finished status stays.
            assertFalse(QuizOutbox.write(ctx, body("ob-1", "in_progress")))
            // Its result is not checked; a dismissed attempt is queued under a second id.
            QuizOutbox.write(ctx, body("ob-2", "dismissed"))
        }
        BackendStandIn.start()
        Settings.setPaired(ctx, true)
        // A 503 keeps both attempts queued for a later flush.
        BackendStandIn.failWith("/api/quiz", 503)
        offMain { QuizOutbox.flush(ctx) }
        assertEquals(listOf("ob-1", "ob-2"), pending())
        // A 422 removes both from the queue, and still no quiz_attempt upload is recorded.
        BackendStandIn.failWith("/api/quiz", 422)
        offMain { QuizOutbox.flush(ctx) }
        assertEquals(emptyList<String>(), pending())
        assertEquals(0, BackendStandIn.uploads("quiz_attempt").size)
    }
}
