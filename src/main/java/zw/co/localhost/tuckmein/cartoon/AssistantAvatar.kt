/*
 * Draws an assistant's persona as a small 32 dp avatar by handing it to the chat screen's
 * PersonaAvatar composable.
 */
package zw.co.localhost.tuckmein.cartoon

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import zw.co.localhost.tuckmein.chat.PersonaAvatar
import zw.co.localhost.tuckmein.net.ChatPersonaDto

@Composable
private fun AssistantAvatar(assistant: ChatPersonaDto) {
    // Reuse chat avatar rendering
    PersonaAvatar(assistant, size = 32.dp)
}
