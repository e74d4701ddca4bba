/*
 * Returns a callback that stores a measured Offset under this option's key, replacing any earlier
 * value for it.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset

@Composable
internal fun MultiOptionCenterRecorder(optionCenters: HashMap<String, Offset>,
    option: QuizOption,
): (Offset) -> Unit {
    return {
        optionCenters[option.key] = it
    }
}
