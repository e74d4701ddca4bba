package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore

/**
 * Loads the assignment for this activity from the local schedule store.
 */
class QuizAssignmentLoader(
    private val activity: QuizActivity,
    private val id: Long,
) {

    /**
     * Hands ScheduleStore the application context, not the activity; the assignment may be null.
     */
    suspend fun run(): QuizAssignmentEntity? =
        ScheduleStore.get(activity.applicationContext).quizDao().assignment(id)
}
