/*
 * Returns a callback that calls the activity's onNotNow handler.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable

@Composable
internal fun QuizNotNowAction(activity: QuizActivity,
): () -> Unit {
    return {
        activity.onNotNow()
    }
}
