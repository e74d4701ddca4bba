/*
 * A single shared handler for Offset values that discards every offset it receives.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.ui.geometry.Offset

private object MediaViewerOffsetCallback : (Offset) -> Unit {
    override fun invoke(offset: Offset) { }
}
