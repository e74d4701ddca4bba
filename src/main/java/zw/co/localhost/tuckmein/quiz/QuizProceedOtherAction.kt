/*
 * Returns a callback that, like QuizProceedAction, calls activity.onProceed.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable

@Composable
internal fun QuizProceedOtherAction(activity: QuizActivity,
): () -> Unit {
    return { activity.onProceed() }
}
