/*
 * Function object that renders the activity's Root composable inside RainbowTheme, usable as
 * composable content.
 */
package zw.co.localhost.tuckmein.cartoon

import androidx.compose.runtime.Composable
import zw.co.localhost.tuckmein.ui.rainbow.RainbowTheme

private class OnCreateContent(
    private val activity: CartoonActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RainbowTheme { activity.Root() }
    }
}
