/*
 * Returns a callback that makes this option's key the single selected value.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SingleOptionSelectAction(option: QuizOption,
    single: MutableState<String?>,
): () -> Unit {
    return {
        single.value = option.key
    }
}
