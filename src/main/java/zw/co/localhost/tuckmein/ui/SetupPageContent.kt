package zw.co.localhost.tuckmein.ui

import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.util.Settings

/**
 * Page content for the setup wizard's pager: a welcome page first, one page per
 * [SetupActivity.Step], and a summary page last.
 */
internal fun setupPageContent(
    activity: SetupActivity,
    total: Int,
    pageCount: Int,
    grantedCount: Int,
    steps: List<SetupActivity.Step>,
    context: Context,
    scope: CoroutineScope,
    pagerState: PagerState,
    grantedFlags: List<Boolean>,
    refreshTickState: MutableState<Int>,
): @Composable PagerScope.(Int) -> Unit = { page ->
    when {
        // Page 0 is always the welcome page; the summary page is always the last one.
        page == 0 -> activity.WelcomePage(total, WelcomeAction(scope, pagerState))
        // When every flag is true, indexOfFirst returns -1 and the summary callback does nothing,
        // so it never scrolls to an invalid page. Step i is shown on page i + 1.
        page == pageCount - 1 -> activity.AllSetPage(grantedCount == total, grantedCount, total, {
            val firstIncomplete = grantedFlags.indexOfFirst { complete -> !complete }
            if (firstIncomplete >= 0) scope.launch { pagerState.animateScrollToPage(firstIncomplete + 1) }
        })
        else -> {
            // Page 0 is the welcome page, so step pages are shifted by one.
            val stepIndex = page - 1
            // Step pages run from 1 to pageCount - 2, so steps must hold at least pageCount - 2
            // entries or this index throws.
            val step = steps[stepIndex]
            // Every callback bumps refreshTickState so the page recomposes and reads Settings
            // again; onGrant records the attempt before running step.onGrant.
            activity.StepPage(
                step = step,
                index = stepIndex,
                total = total,
                manuallyConfirmed = Settings.manualGranted(context, step.key),
                attempted = Settings.setupAttempted(context, step.key),
                onPrimaryAction = {
                    Settings.setSetupAttempted(context, step.key, true)
                    refreshTickState.value = refreshTickState.value + 1
                    step.onGrant()
                },
                onManualConfirm = {
                    Settings.setManualGranted(context, step.key, true)
                    refreshTickState.value = refreshTickState.value + 1
                },
                onManualUndo = {
                    Settings.setManualGranted(context, step.key, false)
                    refreshTickState.value = refreshTickState.value + 1
                },
            )
        }
    }
}
