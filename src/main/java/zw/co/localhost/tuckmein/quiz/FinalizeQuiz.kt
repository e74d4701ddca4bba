/*
 * Closes out a finished quiz attempt by saving the attempt body to the outbox, marking the used
 * media as consumed and clearing the assignment's active-session fields. It then grants any earned
 * extension, queues the upload, works out how many reward attempts remain and shows the final
 * screen on the main thread.
 */
package zw.co.localhost.tuckmein.quiz

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.net.QuizAttemptBody
import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore

internal suspend fun QuizActivity.finalizeQuiz(
    app: Context,
    body: QuizAttemptBody,
    a: QuizAssignmentEntity,
    granted: Int,
    isReward: Boolean,
    consumed: Set<Long>,
    status: String,
    result: QuizResult,
    passed: Boolean,
) {
    QuizOutbox.write(app, body)
    // Failures here are swallowed, so media bookkeeping cannot stop the assignment reset or the
    // upload.
    runCatching { QuizMediaCache.markConsumed(app, consumed) }
    val dao = ScheduleStore.get(app).quizDao()
    // Refetch the stored assignment so only the two reset fields change.
    val fresh = dao.assignment(a.assignmentId)
    if (fresh != null) dao.upsertAssignment(fresh.copy(activeClientId = null, activeStartedAtMs = 0L))
    // A grant of zero or less skips the extension call.
    if (granted > 0) LocalControlPlane.grantExtension(app, granted)
    QuizOutbox.enqueueUpload(app)

    // Non-reward quizzes always report 0 attempts left, while reward quizzes count today's
    // completions.
    val left = if (isReward) QuizTriggers.rewardAttemptsLeft(
        a.maxAttemptsPerDay,
        dao.completedSince(a.assignmentId, QuizActivity.todayStartMs()),
    ) else 0
    withContext(Dispatchers.Main) {
        showFinalUi(status, result, isReward, passed, a, granted, left)
    }
}
