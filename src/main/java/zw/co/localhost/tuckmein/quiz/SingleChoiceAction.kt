/*
 * Returns a callback that passes the fixed key to the activity's onSingle handler.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable

@Composable
internal fun SingleChoiceAction(activity: QuizActivity,
    key: String,
): () -> Unit {
    return {
        activity.onSingle(key)
    }
}
