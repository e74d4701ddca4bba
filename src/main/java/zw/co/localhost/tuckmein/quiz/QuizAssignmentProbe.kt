package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.QuizDao

/**
 * Looks up the local assignment to check whether it is still present.
 */
class QuizAssignmentProbe(
    private val dao: QuizDao,
    private val id: Long,
) {

    /**
     * The DAO result is returned unchanged, null included; callers decide presence.
     */
    suspend fun run(): QuizAssignmentEntity? = dao.assignment(id)
}
