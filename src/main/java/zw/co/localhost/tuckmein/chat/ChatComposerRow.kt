/*
 * Draws the chat input row: a text field bound to a caller-owned draft state, with an animated
 * border, and a Send button. The caller owns the draft and focus flags. The field writes to them
 * through DraftChangeListener and ComposerFocusListener. The border reads the focus flag along
 * with the march and phase states. Pressing Send passes the scope, the draft and the activity to
 * SendDraftAction. Typing is disabled when there is no session or the session has ended.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import zw.co.localhost.tuckmein.ui.rainbow.RainbowButton
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize
import zw.co.localhost.tuckmein.ui.rainbow.marchingRainbowBorder

@Composable
internal fun ChatComposerRow(
    march: State<Float>,
    phase: State<Float>,
    session: ChatController.Session?,
    draft: MutableState<String>,
    composerFocused: MutableState<Boolean>,
    scope: CoroutineScope,
    activity: ChatActivity,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Send also needs text that is not blank. A draft of "  " is blank, so Send stays disabled
        // even though the field still accepts typing.
        val canSend = !draft.value.isBlank() && session != null && !session.ended
        // The listeners are wrapped in remember, so one instance survives recomposition. All of
        // the field's own border colors are transparent, which leaves marchingRainbowBorder as the
        // only outline; its active flag follows the focus state.
        OutlinedTextField(
            value = draft.value,
            onValueChange = remember { DraftChangeListener(draft) },
            modifier = Modifier
                .weight(1f)
                .onFocusChanged(remember { ComposerFocusListener(composerFocused) })
                .marchingRainbowBorder(
                    active = composerFocused.value,
                    speed = march,
                    phase = phase,
                    cornerRadius = 12.dp,
                ),
            placeholder = { ChatInputPlaceholder() },
            enabled = session != null && !session.ended,
            maxLines = 4,
            shape = RoundedCornerShape(12.dp),
            textStyle = LocalTextStyle.current.copy(fontSize = RainbowSize.bubble),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
            ),
        )
        // The button and its leading icon share the same canSend flag, so the icon always matches
        // the button's enabled state.
        RainbowButton(
            text = "Send",
            onClick = SendDraftAction(scope, draft, activity),
            enabled = canSend,
            fontSize = 15.sp,
            leading = { SendIconContent(canSend)() },
        )
    }
}
