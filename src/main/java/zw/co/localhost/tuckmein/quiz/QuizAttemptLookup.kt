package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAttemptOutboxEntity
import zw.co.localhost.tuckmein.schedule.QuizDao

/**
 * Reads the quiz-attempt outbox row for the given attempt id.
 */
class QuizAttemptLookup(
    private val dao: QuizDao,
    private val attemptId: String,
) {

    /**
     * The DAO result is returned unchanged, so callers must handle null.
     */
    suspend fun run(): QuizAttemptOutboxEntity? = dao.attempt(attemptId)
}
