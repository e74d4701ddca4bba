/*
 * Returns a callback that calls the activity's onProceed handler.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable

@Composable
internal fun QuizProceedAction(activity: QuizActivity,
): () -> Unit {
    return {
        activity.onProceed()
    }
}
