/*
 * When its effect is disposed, it clears FLAG_SECURE from the window, but only for view-once
 * media; a null window is skipped.
 */
package zw.co.localhost.tuckmein.chat

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class ViewOnceWindowDisposable(
    private val viewing: ChatViewing,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (viewing.viewOnce) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
