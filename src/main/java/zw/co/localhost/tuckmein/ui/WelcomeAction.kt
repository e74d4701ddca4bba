package zw.co.localhost.tuckmein.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the pager from the welcome page to the first step, page 1. */
internal class WelcomeAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { pagerState.animateScrollToPage(1) }
    }
}
