package zw.co.localhost.tuckmein.chat

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// draws the send icon inside the send button.
// A class cannot stand as a composable lambda at run time, so it is called from one.
internal class SendIconContent(private val canSend: Boolean) {
    @Composable
    operator fun invoke() {
        // tint stays white either way. canSend reaches the icon only through enabled, fixed when
        // this content is built.
        zw.co.localhost.tuckmein.ui.rainbow.DrawOnIcon(
            icon = zw.co.localhost.tuckmein.ui.rainbow.StrokeIcon.send,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
            enabled = canSend,
        )
    }
}
