package zw.co.localhost.tuckmein.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's outer theme: Material 3's default colour roles, typography and shapes.
 * RainbowTheme nests inside it and keeps its colours and shapes.
 */
@Composable
fun TuckMeInTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
