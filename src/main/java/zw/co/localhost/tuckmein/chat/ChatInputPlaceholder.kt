/*
 * Draws the constant "Type a message" hint text at the shared bubble font size taken from
 * RainbowSize.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize

@Composable
internal fun ChatInputPlaceholder() {
    Text(
        text = "Type a message",
        fontSize = RainbowSize.bubble,
    )
}
