package zw.co.localhost.tuckmein.ui

import androidx.compose.runtime.MutableState

/** Result callback for the notifications permission launcher. Always refreshes the
 * recomposition tick. */
internal class NotificationsLauncherResult(
    private val refreshTickState: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // This runs whether or not the permission was granted, so the pages read the state again
        // themselves.
        refreshTickState.value = refreshTickState.value + 1
    }
}
