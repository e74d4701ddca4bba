/*
 * Draws the Material filled close glyph tinted white, with the content description "Close" so
 * accessibility services can announce it.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun CloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
}
