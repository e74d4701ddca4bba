/*
 * Renders one padded line of text saying the chat has ended, taking its colour from the scheme
 * given at construction.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize

/**
 * Note shown in place of the composer once the chat has ended.
 */
internal class ChatEndedContent(private val scheme: ColorScheme) {
    /**
     * Must be called from composable code, since the instance is invoked like a function.
     */
    @Composable
    operator fun invoke() {
        Text(
            "Chat ended",
            modifier = Modifier.padding(16.dp),
            color = scheme.onSecondaryContainer,
            fontSize = RainbowSize.body,
        )
    }
}
