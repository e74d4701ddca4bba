package zw.co.localhost.tuckmein.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the pager back one page (clamped at 0). */
internal class PreviousPageAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The clamp keeps the target at 0, so going back from the welcome page leaves the
            // pager on page 0.
            pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
        }
    }
}
