/*
 * Walks a parent through the permissions the app relies on. It uses a horizontal pager with a
 * welcome page, one page per Step and a closing summary. It also rearms the schedules and starts
 * the enforcement service as soon as the activity is created. Each Step pairs its copy with a
 * granted check and an onGrant action that opens a system screen or permission dialog. The checks
 * are re-run whenever refreshTick changes, which happens on ON_RESUME and from the launcher
 * results. A step counts as done when its live check passes or Settings records a manual mark
 * under its key, and a LaunchedEffect moves to the next page once the step on screen turns from
 * pending to done.
 */
package zw.co.localhost.tuckmein.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Battery6Bar
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.admin.PolicyManager
import zw.co.localhost.tuckmein.pair.PairingActivity
import zw.co.localhost.tuckmein.schedule.BedtimeScheduler
import zw.co.localhost.tuckmein.service.AppMonitorService
import zw.co.localhost.tuckmein.service.EnforcementService
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme
import zw.co.localhost.tuckmein.util.Settings

/**
 * First-launch screen: a pager with a welcome page, one page per permission
 * step and a closing summary page. Each step shows "why this matters" and
 * "how to do it" copy and a button that opens the matching settings screen.
 */
class SetupActivity : ComponentActivity(){
    /**
     * Runs on each creation of the activity, including re-creation after a configuration change,
     * so the rearm and the service start repeat then too. Both happen before setContent, whether
     * or not any setup step has been granted yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts enforcement as BootReceiver does, so it runs from the first launch after install.
        BedtimeScheduler.rearmAll(this)
        startForegroundService(Intent(this, EnforcementService::class.java))

        setContent {
                // TuckMeInTheme supplies the MaterialTheme colours, shapes and type that every
                // composable below reads.
                TuckMeInTheme {
                SetupScreen() }
        }
    }

    /**
     * True only when this app's own AppMonitorService is in the enabled list. The a11y step's
     * granted lambda calls it, so the answer is read fresh on each recomposition after a refresh.
     */
    private fun isAccessibilityEnabled(): Boolean {
        val am = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        val enabled = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        // Enabled service IDs are the component's short form ("package/.service.AppMonitorService"),
        // so each is read back as a component and compared with this service's. A null id counts
        // as not enabled. FEEDBACK_ALL_MASK includes services of every feedback type.
        val self = ComponentName(this, AppMonitorService::class.java)
        return enabled.any { it.id?.let(ComponentName::unflattenFromString) == self }
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimisation. The battery step
     * reads it through its granted lambda, so a change made in the settings screen shows up once
     * ON_RESUME bumps refreshTick.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Try the battery-optimization screens in turn; if none of them can be
     * started, fall back to the app's details page so the parent still has
     * somewhere to go.
     */
    private fun openBatterySettings() {
        // Wraps startActivity so that a failure to start, for example when no activity handles the
        // intent, yields false instead of throwing. A call that returns normally yields true. Each
        // attempt below returns early on success, so at most one screen opens.
        val tryStart = { intent: Intent -> runCatching { startActivity(intent); true }.getOrDefault(false) }
        if (tryStart(
                Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:$packageName")
                )
            )
        ) return
        // Reached only when the per-package request above could not be started. This opens the
        // general list, where the parent finds the app by hand.
        if (tryStart(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return
        // This is the last resort and its result is ignored, so if even this screen cannot start,
        // the button does nothing visible.
        tryStart(
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:$packageName")
            )
        )
    }

    /**
     * Builds the step list and derives every grant flag on each recomposition. refreshTickState is
     * the single counter that forces those re-reads. The resume observer, the launcher results and
     * the page content all bump it.
     */
    @Composable
    fun SetupScreen() {
        val ctx = LocalContext.current
        val owner = LocalLifecycleOwner.current
        // Kept as the State object, not only through the delegate below, because the result
        // callbacks and setupPageContent receive it and change it from outside this function.
        val refreshTickState = remember { mutableStateOf(0) }
        var refreshTick by refreshTickState
        // Re-check the grant states whenever the activity comes back to the foreground.
        DisposableEffect(owner) {
            // ON_RESUME fires when the parent returns from any settings screen or dialog opened by
            // a step, which is when a grant may have changed. Every other event is ignored.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) refreshTick++
            }
            // A newly added observer is brought up to the owner's current state, so an activity
            // that is already resumed gets an ON_RESUME at once and bumps the counter one extra
            // time.
            owner.lifecycle.addObserver(observer)
            // Removing the observer when the effect leaves composition, or when owner changes and
            // the effect restarts, stops an old lifecycle from bumping the counter.
            onDispose { owner.lifecycle.removeObserver(observer) }
        }
        // Read so the screen recomposes after each refresh.
        refreshTick

        val backgroundLocLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
            BackgroundLocationResult(refreshTickState),
        )
        // Used only through the push step's onGrant, which wraps it in
        // RequestNotificationsPermission. Its result callback gets refreshTickState like the other
        // launchers.
        val notifLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
            NotificationsLauncherResult(refreshTickState),
        )
        // Bumps the counter whatever the result code. The VPN step's check then reads the real
        // state again instead of relying on what the dialog returned.
        val vpnLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { refreshTick++ }
        // This launcher is declared after backgroundLocLauncher because its callback launches that
        // one. A local val must exist before it is referenced.
        // Background location can only be requested once foreground location is held.
        val fgLocLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            ForegroundLocationResult(ctx, backgroundLocLauncher, refreshTickState),
        )

        // Rebuilt on each recomposition. The order here is the page order: steps[i] is shown on
        // page i + 1, and grantedFlags uses the same index. Settings.manualGranted is looked up by
        // each key, so keys must be distinct within this list. The location copy differs from
        // Android 10 (Q) on, where background location is granted separately from while-in-use
        // location.
        val steps = listOf(
            Step(
                key = "admin",
                title = "Take charge of bedtime",
                blurb = "Give Tuck Me In permission to lock the screen at " +
                        "bedtime — and keep the app safely in place.",
                why = "Without this, the calm-down lock at 22:00 can't " +
                        "actually lock the screen, and the app icon can " +
                        "be dragged to the bin in one tap. This step " +
                        "makes everything else possible.",
                how = "Tap \"Activate\" on the screen that opens. You can " +
                        "switch it back off any time from Settings → " +
                        "Security if you change your mind.",
                icon = Icons.Filled.AdminPanelSettings,
                granted = AdminActiveCheck(ctx),
                onGrant = {
                    startActivity(
                        PolicyManager.requestAdminIntent(
                            ctx,
                            "Lets the app lock the screen at bedtime " +
                                    "and keeps it safely in place.",
                        ),
                    )
                },
            ),
            Step(
                key = "overlay",
                title = "Show the calm-down screen",
                blurb = "Let the bedtime screen appear over whatever your " +
                        "child is using.",
                why = "Bedtime usually arrives mid-game. This permission " +
                        "lets a gentle sleep screen take over so they see a " +
                        "soft cue instead of the boss fight.",
                how = "Find Tuck Me In in the list that opens, and turn " +
                        "the switch on. That's the whole step.",
                icon = Icons.Filled.Layers,
                granted = { isOverlayGranted(ctx) },
                onGrant = {
                    startActivity(
                        Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:$packageName"),
                        ),
                    )
                },
            ),
            Step(
                key = "usage",
                title = "Track app time",
                blurb = "Let Tuck Me In see which apps are open so daily " +
                        "limits can count correctly.",
                why = "Per-app limits like \"30 minutes of TikTok\" only " +
                        "work if we can spot when TikTok is on screen. " +
                        "Without this, all limits are guesses.",
                how = "On the page that opens, scroll to Tuck Me In, tap " +
                        "it, then turn the switch on.",
                icon = Icons.Filled.QueryStats,
                granted = { isUsageAccessGranted(ctx) },
                onGrant = { startActivity(Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)) },
            ),
            Step(
                key = "a11y",
                title = "React the moment apps change",
                blurb = "Notice app switches the instant they happen — " +
                        "never the screen contents.",
                why = "This is the difference between a limit that kicks " +
                        "in instantly and one that's 30 seconds late. We " +
                        "only look at which app is on top, never what's " +
                        "inside.",
                how = "Tap \"Installed apps\" → Tuck Me In → turn the " +
                        "switch on. On newer phones you may need to allow " +
                        "this in the menu (three dots, top-right) " +
                        "first.",
                icon = Icons.Filled.TouchApp,
                granted = { isAccessibilityEnabled() },
                onGrant = { startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            ),
            Step(
                key = "battery",
                title = "Stay awake when it matters",
                blurb = "Let Tuck Me In keep watching even when the phone " +
                        "is in deep standby.",
                why = "Phones aggressively shut down background apps to " +
                        "save power. If that happens at 3am, the morning " +
                        "alarm and bedtime lock simply won't fire.",
                how = "Tap \"Allow\" on the dialog. If nothing opens, go " +
                        "to Settings → Battery → Battery saver → Tuck Me " +
                        "In and pick \"Don't restrict\".",
                icon = Icons.Filled.Battery6Bar,
                granted = { isIgnoringBatteryOptimizations() },
                onGrant = { openBatterySettings() },
            ),
            Step(
                key = "push",
                title = "Get instant updates",
                blurb = "Lock-now, time approvals and plan changes from " +
                        "you reach the phone in under a second.",
                why = "Without this, every change you make in the parent " +
                        "app takes up to 30 seconds to land. With it, " +
                        "everything is instant.",
                how = "Tap \"Allow\" on the dialog. These are silent " +
                        "system messages — no alert sounds, no banners.",
                icon = Icons.Filled.Notifications,
                granted = NotificationsAllowedCheck(ctx),
                onGrant = RequestNotificationsPermission(notifLauncher),
            ),
            Step(
                key = "vpn",
                title = "Turn on web safety",
                blurb = "Block adult sites at the source so they simply " +
                        "don't load on this phone.",
                why = "Powers the \"Web safety\" switch in the parent " +
                        "app. Filtering happens on the phone itself — no " +
                        "website history is collected or sent anywhere.",
                how = "Tap \"OK\" on the small dialog that asks to set " +
                        "up secure browsing. A tiny key icon will sit in " +
                        "the status bar to show it's working.",
                icon = Icons.Filled.Shield,
                granted = VpnPermissionCheck(ctx),
                onGrant = { requestVpnConsent(ctx, vpnLauncher) },
            ),
            Step(
                key = "dnd",
                title = "Silence the phone on cue",
                blurb = "Let Tuck Me In mute the ringer for church, " +
                        "class, or bedtime.",
                why = "Without this, the \"Silence phone\" button in the " +
                        "parent app can't actually quiet the phone. " +
                        "Phones reserve the ringer for apps that hold " +
                        "this permission.",
                how = "Find Tuck Me In in the list and turn the switch " +
                        "on.",
                icon = Icons.Filled.VolumeOff,
                granted = { isDndAccessGranted(ctx) },
                onGrant = { startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) },
            ),
            Step(
                key = "location",
                title = "See where your child is",
                blurb = "Show Home and School arrivals on a map in the " +
                        "parent app.",
                why = "Place alerts like \"tell me when she leaves school\" " +
                        "need location to keep running in the background. " +
                        "The phone checks in every few minutes — not a " +
                        "live trail.",
                how = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    "Pick \"While using the app\" first, then on the next " +
                            "screen pick \"Allow all the time\" so place " +
                            "alerts keep working with the screen off."
                    else "Pick \"Allow\".",
                icon = Icons.Filled.LocationOn,
                granted = { isLocationGranted(ctx) },
                onGrant = { requestLocation(ctx, fgLocLauncher, backgroundLocLauncher) },
            ),
            Step(
                key = "pair",
                title = "Connect to the parent app",
                blurb = "Get a 6-digit code to type into the parent app " +
                        "on your own phone.",
                why = "This is the moment this phone learns whose " +
                        "schedules to follow. We save it for last so every " +
                        "guard rail is already in place before the link is " +
                        "made.",
                how = "Tap below to reveal the code. Open Tuck You In on " +
                        "your own phone and enter it on the \"Add a child\" " +
                        "screen. The code expires after 15 minutes.",
                icon = Icons.Filled.Link,
                granted = { isPaired(ctx) },
                onGrant = { startActivity(Intent(ctx, PairingActivity::class.java)) },
            ),
        )

        // Read so the grant flags below are re-evaluated after each refresh.
        refreshTick
        // A step counts as done when its live check passes or the parent has marked it by hand.
        // For example, overlay granted in settings, admin marked by hand and the rest pending
        // gives [true, true, false, …], so grantedCount is 2.
        val grantedFlags = steps.map { it.granted() || Settings.manualGranted(ctx, it.key) }
        val grantedCount = grantedFlags.count { it }
        val total = steps.size
        // With the ten steps above this is 12. Page 0 is the welcome, pages 1 to 10 show steps[0]
        // to steps[9], and page 11 is the all-set page.
        val pageCount = steps.size + 2          // welcome + N steps + all-set

        // The lambda returns the local pageCount, which only changes if the length of steps does.
        val pagerState = rememberPagerState(pageCount = { pageCount })
        // This scope belongs to this composition. The auto-advance effect and both nav buttons use
        // it to run page animations.
        val scope = rememberCoroutineScope()

        // The page on screen and whether its step was done, as last seen by the effect below.
        var shownStep by remember { mutableStateOf(0 to false) }
        // Once the step on screen turns from pending to done, move on to the next page.
        LaunchedEffect(grantedFlags, pagerState.currentPage) {
            // Trace: the parent is on page 2 (overlay) while it is pending, so shownStep is (2,
            // false). They grant it and come back. ON_RESUME bumps refreshTick, grantedFlags[1]
            // becomes true, and the changed list restarts the effect with done = true. That
            // matches (2, false), so the pager moves to page 3, and the page change restarts the
            // effect again with current = 3.
            val current = pagerState.currentPage
            // Only step pages (1..steps.size) auto-advance. The welcome and all-set pages never
            // do. Arriving on a step that is already done (Back, the jump button) does not advance,
            // so such a page stays on screen and its Undo can be reached.
            val done = current in 1..steps.size && grantedFlags[current - 1]
            // Requires the previous run to have seen this same page as pending. A page first seen
            // already done records (page, true), and a later run on it never matches (page,
            // false).
            val turnedDone = done && shownStep == (current to false)
            shownStep = current to done
            if (turnedDone) {
                // Launched in scope rather than in the effect's own coroutine. The scroll changes
                // currentPage, which is a key of this effect, so the effect restarts and would
                // cancel a scroll running inside it.
                scope.launch {
                    // coerceAtMost keeps the target in range. Finishing the last step on page 10
                    // moves to page 11, the all-set page, and never past it.
                    pagerState.animateScrollToPage((current + 1).coerceAtMost(pageCount - 1))
                }
            }
        }

        fun nearestPendingPage(): Int? {
            val pending = grantedFlags.indexOfFirst { !it }
            return if (pending < 0) null else pending + 1
        }

        // The system-bar insets arrive as padding and are applied to the Column below, so the
        // strip and the nav bar stay clear of the status and navigation bars.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets.systemBars,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // Reads the same pagerState.currentPage as the nav bar, so the progress line and
                // the dots move together.
                BrandStrip(
                    pageIndex = pagerState.currentPage,
                    pageCount = pageCount,
                    grantedCount = grantedCount,
                    total = total,
                )
                // weight(1f) gives the pager all the height left between the brand strip and the
                // nav bar.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    // The page content keeps each step's "attempted" flag in Settings, so it
                    // survives leaving the screen for a settings page.
                    pageContent = setupPageContent(
                        this@SetupActivity, total, pageCount, grantedCount, steps, ctx, scope,
                        pagerState, grantedFlags, refreshTickState,
                    ),
                )
                // isStepGranted is false on the welcome and all-set pages. The range check also
                // keeps grantedFlags from being indexed at -1 or at total.
                NavBar(
                    pageIndex = pagerState.currentPage,
                    pageCount = pageCount,
                    isStepGranted = pagerState.currentPage in 1..total &&
                            grantedFlags[pagerState.currentPage - 1],
                    onBack = {
                        scope.launch {
                            // coerceAtLeast(0) clamps the target. Back is hidden on page 0, so the
                            // clamp only matters if this runs there.
                            pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                        }
                    },
                    onNext = {
                        scope.launch {
                            // Forward always moves, whether or not the step is done; "Skip" and
                            // "Next" differ only in label. The target is clamped to the all-set
                            // page.
                            pagerState.animateScrollToPage(
                                (pagerState.currentPage + 1).coerceAtMost(pageCount - 1)
                            )
                        }
                    },
                )
            }
        }
    }

    // ----- Brand strip + welcome + step page + all-set + nav -----

    @Composable
    private fun BrandStrip(
        pageIndex: Int,
        pageCount: Int,
        grantedCount: Int,
        total: Int,
    ) {
        // Shows the brand mark, the number of done steps over all steps, and a progress line
        // driven by page position rather than by grants.
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Bedtime,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "Tuck ",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "Me",
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = MaterialTheme.colorScheme.secondary,
                        fontStyle = FontStyle.Italic,
                    ),
                )
                Text(
                    text = " In",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.weight(1f))
                // grantedCount includes steps marked by hand, so this can read higher than the
                // system grants alone.
                Text(
                    text = "$grantedCount / $total",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Progress is the page index over the last index. For example, page 6 of 12 pages
            // gives 6 / 11 ≈ 0.55, and page 11 gives 1. coerceAtLeast(1) avoids a division by zero
            // when there is only one page.
            LinearProgressIndicator(
                progress = { pageIndex.toFloat() / (pageCount - 1).coerceAtLeast(1) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(50)),
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.outlineVariant,
                strokeCap = StrokeCap.Round,
            )
        }
    }

    /**
     * Back is hidden on the first page and the forward button on the last, each replaced by a
     * small spacer. The two weighted spacers place the dots between whatever sits on either side.
     */
    @Composable
    private fun NavBar(
        pageIndex: Int,
        pageCount: Int,
        isStepGranted: Boolean,
        onBack: () -> Unit,
        onNext: () -> Unit,
    ) {
        val isFirst = pageIndex == 0
        // With 12 pages, isLast is true only on page 11.
        val isLast = pageIndex == pageCount - 1
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!isFirst) {
                TextButton(onClick = onBack) { Text("Back") }
            } else {
                Spacer(Modifier.size(8.dp))
            }
            Spacer(Modifier.weight(1f))
            PageDots(count = pageCount, selected = pageIndex)
            Spacer(Modifier.weight(1f))
            if (!isLast) {
                FilledTonalButton(onClick = onNext) {
                    // The label is chosen in order: "Start" on the welcome page, "Next" once the
                    // current step is done, and "Skip" while it is still pending.
                    Text(
                        when {
                            isFirst -> "Start"
                            isStepGranted -> "Next"
                            else -> "Skip"
                        },
                    )
                }
            } else {
                Spacer(Modifier.size(8.dp))
            }
        }
    }

    /**
     * Draws one dot per page. The selected dot is larger and uses the secondary colour.
     */
    @Composable
    private fun PageDots(count: Int, selected: Int) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (i in 0 until count) {
                val isSelected = i == selected
                // animateColorAsState is called inside the loop. For a fixed count the calls
                // happen in the same order on each pass, so each dot keeps its own animation state
                // across recompositions. The label differs per index.
                val dotColor by animateColorAsState(
                    targetValue = if (isSelected) MaterialTheme.colorScheme.secondary
                    else MaterialTheme.colorScheme.outlineVariant,
                    animationSpec = tween(220),
                    label = "dot-$i",
                )
                // The size switches at once between 6 and 8 dp; only the colour animates, over 220
                // ms.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(if (isSelected) 8.dp else 6.dp)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
        }
    }

    /**
     * Intro page. total is the step count printed in the header, and onStart is whatever callback
     * the page content passes in.
     */
    @Composable
    fun WelcomePage(total: Int, onStart: () -> Unit) {
        // verticalScroll lets the copy scroll on short screens instead of being cut off.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "SETUP · $total STEPS",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "Let's teach this phone",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineLarge,
            )
            // Built by partlyItalic so that only the word "rest" is italic.
            Text(
                text = partlyItalic(prefix = "when to ", italic = "rest", suffix = "."),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(18.dp))
            Text(
                text = "A few quick switches unlock everything: bedtime, " +
                        "app limits, web safety, instant updates, and the " +
                        "parent link. Skip any step and finish it later — " +
                        "Tuck Me In works with whatever you've turned on.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(24.dp))
            Card(
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.secondary,
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = "WHAT TO EXPECT",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    BulletLine("Each step opens a phone settings page — flip the switch and come right back.")
                    BulletLine("Nothing leaves the phone until the final \"Connect\" step.")
                    BulletLine("Most parents are done in about 3 minutes.")
                }
            }
            Spacer(Modifier.height(28.dp))
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("Start") }
        }
    }

    /**
     * Renders one step. granted comes from the live check, evaluated on each recomposition of this
     * page. manuallyConfirmed and attempted come from the caller. index is zero-based, so the
     * header shows index + 1.
     */
    @Composable
    fun StepPage(
        step: Step,
        index: Int,
        total: Int,
        manuallyConfirmed: Boolean,
        attempted: Boolean,
        onPrimaryAction: () -> Unit,
        onManualConfirm: () -> Unit,
        onManualUndo: () -> Unit,
    ) {
        val granted = step.granted()
        // A step is done if either source says so. This flag drives the accent colour, the check
        // icon and which buttons show.
        val isDone = granted || manuallyConfirmed
        // The accent fades between primary (pending) and secondary (done) over 260 ms. .value
        // reads the current animated colour.
        val accent = animateColorAsState(
            targetValue = if (isDone) MaterialTheme.colorScheme.secondary
            else MaterialTheme.colorScheme.primary,
            animationSpec = tween(260),
            label = "step-accent",
        ).value

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 12.dp),
        ) {
            Text(
                text = "STEP ${index + 1} OF $total",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(MaterialTheme.shapes.large)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(
                            1.dp,
                            accent.copy(alpha = if (isDone) 0.6f else 0.25f),
                            MaterialTheme.shapes.large,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Once done, the check icon replaces the step's own icon, tinted with the same
                    // animated accent as the border.
                    Icon(
                        imageVector = if (isDone) Icons.Filled.Check else step.icon,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = accent,
                    )
                }
                Spacer(Modifier.weight(1f))
                // The live grant takes precedence, so a step that is both granted and marked by
                // hand shows GRANTED. For example, granted false and manuallyConfirmed true gives
                // MARKED BY YOU.
                val state = when {
                    granted -> "GRANTED"
                    manuallyConfirmed -> "MARKED BY YOU"
                    else -> "PENDING"
                }
                // AnimatedContent is keyed on the label string, so the pill cross-fades only when
                // the state text changes.
                AnimatedContent(
                    targetState = state,
                    transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(220)) },
                    label = "state-pill",
                ) { label ->
                    val color = when (label) {
                        "GRANTED" -> MaterialTheme.colorScheme.secondary
                        "MARKED BY YOU" -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.outline
                    }
                    StatePill(text = label, accent = color)
                }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = step.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = step.blurb,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(22.dp))
            // "Why this matters" + "How to do it" cards.
            GuidanceCard(label = "WHY THIS MATTERS", body = step.why)
            Spacer(Modifier.height(12.dp))
            GuidanceCard(label = "HOW TO DO IT", body = step.how)
            Spacer(Modifier.height(24.dp))
            // Actions.
            if (isDone) {
                // When the step is done, the settings button stays but drops to an outlined style,
                // so the parent can still revisit the screen.
                OutlinedButton(
                    onClick = onPrimaryAction,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open settings") }
                // Undo clears only a manual mark. Once the live check reports the grant, the
                // button is hidden.
                if (manuallyConfirmed && !granted) {
                    Spacer(Modifier.height(10.dp))
                    TextButton(
                        onClick = onManualUndo,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Undo") }
                }
            } else {
                Button(onClick = onPrimaryAction, modifier = Modifier.fillMaxWidth()) {
                    Text("Open settings")
                }
                AnimatedVisibility(
                    visible = attempted,
                    enter = fadeIn(tween(220)) + expandVertically(tween(220)),
                ) {
                    TextButton(
                        onClick = onManualConfirm,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("I've turned it on") }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    /**
     * Summary page. allDone switches between the finished copy and a count of done steps, plus a
     * button that calls onJumpToPending.
     */
    @Composable
    fun AllSetPage(
        allDone: Boolean,
        grantedCount: Int,
        total: Int,
        onJumpToPending: () -> Unit,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (allDone) "ALL SET" else "ALMOST THERE",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(14.dp))
            // For example, 7 of 10 steps done gives "7 of 10 wired up."
            Text(
                text = if (allDone) "Sweet dreams." else "$grantedCount of $total wired up.",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = if (allDone)
                    "Tuck Me In is fully armed on this phone. Everything " +
                            "from here on — setting bedtimes, choosing app " +
                            "limits, pinning places — happens in the Tuck " +
                            "You In parent app on your own phone."
                else
                    "You can pop back to the missing steps at any time. " +
                            "The agent keeps working with what you've " +
                            "granted so far — just at a slightly reduced " +
                            "level.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (allDone) {
                Spacer(Modifier.height(20.dp))
                Card(
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {}
            }
            // Shown only while some step is still pending.
            if (!allDone) {
                Spacer(Modifier.height(20.dp))
                OutlinedButton(
                    onClick = onJumpToPending,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Go to the missing steps") }
            }
        }
    }

    // ----- Shared helpers -----

    data class Step(
        val key: String,
        val title: String,
        val blurb: String,
        val why: String,
        val how: String,
        val icon: ImageVector,
        val granted: () -> Boolean,
        val onGrant: () -> Unit,
    )

    /**
     * Bordered card with a small label over body text. It holds the why and how copy of each step.
     */
    @Composable
    private fun GuidanceCard(label: String, body: String) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = body,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    /**
     * Pill tinted from a single accent colour: fill at 14% alpha, border at 45% and text at full
     * strength.
     */
    @Composable
    private fun StatePill(text: String, accent: Color) {
        // RoundedCornerShape(50) means 50 percent, which fully rounds the ends whatever the text
        // length. Clip and border use the same shape so they line up.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(accent.copy(alpha = 0.14f))
                .border(
                    width = 1.dp,
                    color = accent.copy(alpha = 0.45f),
                    shape = RoundedCornerShape(50),
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                color = accent,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * Puts a dot glyph and the text in one row. Aligning to the top keeps the dot beside the first
     * line when the text wraps.
     */
    @Composable
    private fun BulletLine(text: String) {
        Row(
            modifier = Modifier.padding(vertical = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "·",
                modifier = Modifier.padding(end = 8.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * pushStyle opens an italic span over everything appended until pop, so only the middle text
     * is italic. For example, ("when to ", "rest", ".") gives "when to rest." with only "rest" in
     * italics.
     */
    private fun partlyItalic(
        prefix: String,
        italic: String,
        suffix: String,
    ): androidx.compose.ui.text.AnnotatedString {
        val sb = androidx.compose.ui.text.AnnotatedString.Builder()
        sb.append(prefix)
        sb.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
        sb.append(italic)
        sb.pop()
        sb.append(suffix)
        return sb.toAnnotatedString()
    }
}
