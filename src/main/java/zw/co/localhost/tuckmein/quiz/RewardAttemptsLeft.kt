/*
 * Counts the assignment's completions since QuizActivity.todayStartMs() and passes that count with
 * its daily maximum to QuizTriggers.rewardAttemptsLeft for the result.
 */
package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.QuizDao

internal suspend fun rewardAttemptsLeft(
    a: QuizAssignmentEntity,
    dao: QuizDao,
): Int =
    QuizTriggers.rewardAttemptsLeft(
        a.maxAttemptsPerDay,
        dao.completedSince(a.assignmentId, QuizActivity.todayStartMs()),
    )
