package zw.co.localhost.tuckmein.ui

import androidx.compose.runtime.MutableState

/** Result callback for the background-location permission request; only bumps the
 * recomposition tick. */
internal class BackgroundLocationResult(
    private val refreshTickState: MutableState<Int>,
) : (Boolean) -> Unit {
    /**
     * The granted value is ignored; the tick bump makes the pages check the permission state again
     * themselves.
     */
    override fun invoke(granted: Boolean) { refreshTickState.value = refreshTickState.value + 1 }
}
