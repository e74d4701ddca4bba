/*
 * Returns a callback that stores only the first 500 characters of each update.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RunningTextUpdate(text: MutableState<String?>,
): (String) -> Unit {
    return {
        text.value = it.take(500)
    }
}
