/*
 * Returns a callback that passes the fixed key set to the activity's onMulti handler.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable

@Composable
internal fun MultiChoiceAction(activity: QuizActivity,
    keys: Set<String>,
): () -> Unit {
    return {
        activity.onMulti(keys)
    }
}
