/*
 * Wraps the activity's Root composable in RainbowTheme; invoke lets an instance be called like a
 * composable function.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import zw.co.localhost.tuckmein.ui.rainbow.RainbowTheme

/**
 * Supplies the root Compose UI inside RainbowTheme.
 */
class QuizActivityOnCreateContent(
    private val activity: QuizActivity,
) {

    @Composable
    operator fun invoke() {
        // Root is called inside the theme block so its content composes within that theme.
        RainbowTheme {
            activity.Root()
        }
    }
}
