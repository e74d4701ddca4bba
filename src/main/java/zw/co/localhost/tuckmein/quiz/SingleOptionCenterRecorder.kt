/*
 * Returns a callback that records this option's measured center Offset, replacing any earlier one.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset

@Composable
internal fun SingleOptionCenterRecorder(optionCenters: HashMap<String, Offset>,
    option: QuizOption,
): (Offset) -> Unit {
    return {
        optionCenters[option.key] = it
    }
}
