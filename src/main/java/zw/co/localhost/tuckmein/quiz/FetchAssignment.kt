/*
 * Reads one quiz assignment by id from the DAO and returns its nullable result unchanged.
 */
package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.QuizDao

internal suspend fun fetchAssignment(
    dao: QuizDao,
    id: Long,
): QuizAssignmentEntity? = dao.assignment(id)
