/*
 * Shows a card's label text in a Row, coloured and sized to match the card's surface and buttons.
 */
package zw.co.localhost.tuckmein.cartoon

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize

@Composable
private fun RowScope.CardLabel(scheme: ColorScheme, label: String) {
    // onSurface keeps the label readable against the card's surface colour.
    Text(
        text = label,
        color = scheme.onSurface,
        fontSize = RainbowSize.button,
    )
}
