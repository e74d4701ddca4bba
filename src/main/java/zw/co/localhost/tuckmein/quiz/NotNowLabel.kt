/*
 * Returns row content that shows the fixed text "Not now" in the scheme's onSurface color, at the
 * shared body font size.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize

@Composable
internal fun NotNowLabel(scheme: ColorScheme,
): @Composable RowScope.() -> Unit {
    return {
        Text(
        "Not now",
        color = scheme.onSurface,
        fontSize = RainbowSize.body,
    )
    }
}
