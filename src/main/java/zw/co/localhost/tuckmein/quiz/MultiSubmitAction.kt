/*
 * Returns a submit callback whose checked keys are those mapped to true. Its anchor is null when
 * nothing is checked or no checked option has a recorded center. The grade is computed first and
 * handed to withFeedback, with onMulti as the follow-up.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset

@Composable
internal fun MultiSubmitAction(multi: SnapshotStateMap<String, Boolean>,
    activity: QuizActivity,
    node: QuizNode,
    optionCenters: HashMap<String, Offset>,
): () -> Unit {
    return {
        val keys = multi.filterValues { it }.keys.toSet()
        // Feedback is anchored at the first checked option whose center is known.
        val at = keys.firstNotNullOfOrNull { optionCenters[it] }
        val correct = node.gradeMulti(keys)
        activity.withFeedback(correct, at) { activity.onMulti(keys) }
    }
}
