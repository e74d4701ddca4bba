/*
 * Draws a full-width banner labelling a chat's urgency: the exact string "urgent" gets a red bar
 * with white, letter-spaced "URGENT", and any other value gets an amber bar with black
 * "Important".
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zw.co.localhost.tuckmein.ui.rainbow.RainbowSize

/**
 * Urgency banner body: red for "urgent", amber otherwise.
 */
internal class ChatUrgencyContent(private val urgency: String) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside an
     * AnimatedVisibility content block; the body uses nothing from that scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Matching is case-sensitive, so "Urgent" gets the amber branch.
        val container = when (urgency) {
            "urgent" -> Color(0xFFD32F2F)
            else -> Color(0xFFFFB300)
        }
        Surface(modifier = Modifier.fillMaxWidth(), color = container) {
            Text(
                text = if (urgency == "urgent") "URGENT" else "Important",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (urgency == "urgent") Color.White else Color.Black,
                fontSize = RainbowSize.body,
                fontWeight = FontWeight.Bold,
                letterSpacing = if (urgency == "urgent") 2.sp else 0.sp,
            )
        }
    }
}
