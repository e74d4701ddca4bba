/*
 * Wraps the chat screen in the rainbow theme. When the screen finishes, the activity finishes and
 * removes its task.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.runtime.Composable
import zw.co.localhost.tuckmein.ui.rainbow.RainbowTheme

internal class ChatThemeContent(private val activity: ChatActivity) {
    @Composable
    operator fun invoke() {
        RainbowTheme {
            activity.ChatScreen(onFinish = activity::finishAndRemoveTask)
        }
    }
}
