/*
 * Passes the given assignment unchanged to the DAO's upsert and returns that call's result.
 */
package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.QuizDao

internal suspend fun saveUpdatedAssignment(
    dao: QuizDao,
    a: QuizAssignmentEntity,
) = dao.upsertAssignment(a)
