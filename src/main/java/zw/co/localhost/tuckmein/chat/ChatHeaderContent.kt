package zw.co.localhost.tuckmein.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.net.ChatPersonaDto
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize

/**
 * Body of the chat header row: the persona header, filling the width,
 * with the optional close button alongside it. The assistant is shown
 * until the session carries a persona.
 */
internal class ChatHeaderContent(
    private val session: ChatController.Session?,
    private val assistantKey: String,
    private val persona: ChatPersonaDto,
    private val assistant: ChatPersonaDto,
    private val scheme: ColorScheme,
    private val closing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val activity: ChatActivity,
) {
    /**
     * Holds no state of its own; the close flag and the per-key persona map are what survive
     * recomposition.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a session persona the assistant key drives the swap;
            // otherwise the persona's rendered fields do, the avatar URL
            // compared without its query.
            val renderKey = if (session?.persona == null) {
                assistantKey
            } else {
                // Avatar URLs that differ only in their query, such as "a.png?t=1" and
                // "a.png?t=2", give the same key, so no crossfade runs. A null field joins as
                // "null".
                listOf(
                    persona.id,
                    persona.name,
                    persona.tagline,
                    persona.avatarUrl?.substringBefore('?'),
                    persona.avatarEmoji,
                    persona.accentColor,
                ).joinToString("|")
            }
            // Persona to draw for each render key, kept across recompositions.
            val personas = remember { HashMap<String, ChatPersonaDto>() }
            // Written during composition, and entries are never removed, so a key that is fading
            // out can still find its persona.
            personas[renderKey] = persona
            // The weight lets the header take whatever width the close button leaves.
            androidx.compose.animation.Crossfade(
                targetState = renderKey,
                modifier = Modifier.weight(1f),
                label = "persona",
            ) { key -> PersonaHeader(personas, assistant, assistantKey, scheme, key) }
            // Mandatory and ended sessions get no close button.
            if (session != null && !session.mandatory && !session.ended) {
                // Disabled while a close is in progress.
                val busy = closing.value
                // Reading busy here recomposes the button each time the closing flag changes.
                TextButton(
                    onClick = {
                        // Close the chat, then clear the closing flag.
                        closing.value = true
                        scope.launch {
                            // Runs in the coroutine, outside the click handler.
                            ChatController.closeByChild(activity.applicationContext)
                            // Cleared once closeByChild returns, which enables the button again.
                            closing.value = false
                        }
                    },
                    enabled = !busy,
                ) { Text("Close", color = scheme.onSurface, fontSize = RainbowSize.body) }
            }
        }
    }
}

/**
 * The header's persona for one crossfade [key]: avatar, name and tagline. The assistant stands in
 * for its own key and for a key never seen.
 */
@Composable
private fun PersonaHeader(
    personas: Map<String, ChatPersonaDto>,
    assistant: ChatPersonaDto,
    assistantKey: String,
    scheme: ColorScheme,
    key: String,
) {
    val persona = personas[key]?.takeIf { key != assistantKey } ?: assistant
    Row(verticalAlignment = Alignment.CenterVertically) {
        PersonaAvatar(persona, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(persona.name.ifBlank { assistant.name }, color = scheme.onSurface, fontSize = 17.sp)
            Text(
                persona.tagline?.takeIf { it.isNotBlank() } ?: "assistant",
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
