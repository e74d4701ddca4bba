package zw.co.localhost.tuckmein.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the pager forward one page (clamped at the last page). */
internal class NextPageAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val pageCount: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // With pageCount 5 on page 4, the target 5 is clamped to 4, so going next on the last
            // page stays put.
            pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(pageCount - 1))
        }
    }
}
