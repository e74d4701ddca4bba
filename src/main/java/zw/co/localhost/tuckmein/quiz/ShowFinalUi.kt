/*
 * Ends the quiz screen, where a dismissed attempt closes the task and any other status shows the
 * Done state.
 */
package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity

internal fun QuizActivity.showFinalUi(
    status: String,
    result: QuizResult,
    isReward: Boolean,
    passed: Boolean,
    a: QuizAssignmentEntity,
    granted: Int,
    left: Int,
) {
    if (status == QuizOutbox.STATUS_DISMISSED) {
        // This finishes the activity and also removes its task.
        finishAndRemoveTask()
    } else {
        setUi(QuizActivity.Ui.Done(result, isReward, passed, a.passScorePct, granted, left))
    }
}
