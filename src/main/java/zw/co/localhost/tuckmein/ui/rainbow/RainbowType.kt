package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import zw.co.localhost.tuckmein.R

/** Patrick Hand font family used for the app's text. */
val PatrickHand = FontFamily(Font(R.font.patrick_hand, FontWeight.Normal))

/**
 * Line height is 1.3 times the size, so 20 gives 26 sp. Only a Normal-weight font is registered,
 * so bold relies on Compose's synthetic bold.
 */
private fun style(size: Int, bold: Boolean = false) = TextStyle(
    fontFamily = PatrickHand,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontSize = size.sp,
    lineHeight = (size * 1.3f).sp,
)

val RainbowTypography = Typography(
    displayLarge = style(48, bold = true),
    displayMedium = style(40, bold = true),
    displaySmall = style(34, bold = true),
    headlineLarge = style(32, bold = true),
    headlineMedium = style(30, bold = true),
    headlineSmall = style(26, bold = true),
    titleLarge = style(24),
    titleMedium = style(22),
    titleSmall = style(20),
    bodyLarge = style(20),
    bodyMedium = style(20),
    bodySmall = style(16),
    labelLarge = style(21),
    labelMedium = style(18),
    labelSmall = style(16),
)

/**
 * Applies [RainbowTypography] and provides its bodyLarge style as the current text style, so
 * plain `Text` uses Patrick Hand at the app scale.
 */
@Composable
fun RainbowTheme(content: @Composable () -> Unit) {
    // Reuses the enclosing color scheme and shapes, so only the typography changes.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        shapes = MaterialTheme.shapes,
        typography = RainbowTypography,
    ) {
        // bodyLarge is 20 sp, the same as RainbowSize.body.
        ProvideTextStyle(RainbowTypography.bodyLarge) {
            content()
        }
    }
}
