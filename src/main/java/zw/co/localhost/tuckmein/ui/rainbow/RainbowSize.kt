package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.ui.unit.sp

/**
 * Shared text size scale (sp) for the app's screens. Reference these instead of inline sp.
 */
object RainbowSize {
    val QuestionTitle = 30.sp
    val ScreenTitle = 32.sp
    val Header = 24.sp
    // body and bubble are 20.sp, matching bodyLarge in RainbowTypography.
    val body = 20.sp
    val Answer = 21.sp
    val button = 21.sp
    val bubble = 20.sp
    val Small = 16.sp
}
