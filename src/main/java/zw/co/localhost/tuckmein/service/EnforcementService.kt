package zw.co.localhost.tuckmein.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.R
import zw.co.localhost.tuckmein.admin.PolicyManager
import zw.co.localhost.tuckmein.admin.TamperWatchdog
import zw.co.localhost.tuckmein.cartoon.CartoonManager
import zw.co.localhost.tuckmein.chat.ChatController
import zw.co.localhost.tuckmein.control.Enforcement
import zw.co.localhost.tuckmein.control.EnforcementDecision
import zw.co.localhost.tuckmein.control.EnforcementInputs
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.net.SyncWorker
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.prompt.PromptVisibility
import zw.co.localhost.tuckmein.quiz.QuizScheduler
import zw.co.localhost.tuckmein.schedule.DeviceState
import zw.co.localhost.tuckmein.schedule.FocusSchedule
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.isInWindow
import zw.co.localhost.tuckmein.ui.SetupActivity
import zw.co.localhost.tuckmein.update.UpdateState
import zw.co.localhost.tuckmein.usage.UsageTracker

/**
 * Returns the first time after [nowMs] at which the focus window ends.
 */
internal fun endOfFocusWindowMs(nowMs: Long, fs: FocusSchedule): Long {
    // Example: endMinute 450 sets 07:30; with startMinute 1320 (22:00) the result at 02:00 is 07:30
    // the same day, and at 23:00 it is 07:30 the day after nowMs.
    val cal = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, fs.endMinute / 60)
        set(Calendar.MINUTE, fs.endMinute % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // An end that has already passed today is the next day's.
        if (timeInMillis <= nowMs) {
            add(Calendar.DAY_OF_YEAR, 1)
        }
    }
    return cal.timeInMillis
}

/**
 * Foreground service that keeps enforcement running.
 *
 * Every [TICK_MS] it reconciles the device with policy:
 *   • drives the chat/quiz prompt runtime and the ambient cartoon;
 *   • computes the current [EnforcementDecision] from the schedule and device state;
 *   • for a forced lock, calls lockNow() once per lock deadline;
 *   • shows the lock overlay while the device is locked or a required update is pending;
 *   • in allowlist/focus mode, covers non-allowed foreground apps with the overlay;
 *   • evaluates per-app budgets and runs the TamperWatchdog;
 *   • requests a sync whenever the decision's reason changes.
 */
class EnforcementService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loop: Job? = null
    private var pullLoop: Job? = null

    override fun onCreate() {
        super.onCreate()
        // startForeground runs before the loops start, so the service is in the foreground from
        // creation.
        startForegroundCompat()
        // Both loops run under a SupervisorJob, so a failure in one does not cancel the other. An
        // uncaught exception outside the guarded blocks ends tickLoop on its own.
        loop = scope.launch { tickLoop() }
        pullLoop = scope.launch { pullFallbackLoop() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. That runs onCreate
     * again, which restarts both loops with fresh local state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Cancelling the scope stops both loops at their next delay() or isActive check.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun startForegroundCompat() {
        ensureChannel(this)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        val open = PendingIntent.getActivity(this, 0, Intent(this, SetupActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, "tuckmein.enforcement")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.enforcement_running))
            .setContentIntent(open).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From API 34 a foreground service must declare its type when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIF_ID, n)
    }

    private suspend fun tickLoop() {
        val db = ScheduleStore.get(applicationContext)
        var lastEnforcedLockUntil = 0L
        // Whether allowlist/focus was active on the previous tick, used to detect the rising
        // edge into focus so the minimum-duration floor is stamped only on it.
        var prevEffectiveAllowlist = false
        // Last surfaced reason; a change triggers an immediate sync.
        var lastReason: EnforcementDecision.Reason? = null
        while (scope.isActive) {
            val now = System.currentTimeMillis()
            val schedule = db.scheduleDao().first()
            // Drive the conversation runtime and the quiz slot. Guarded so a prompt hiccup never
            // takes down lock enforcement.
            try {
                val mandatory = ChatController.mandatoryOpen()
                // Only launch the chat when the user can actually see it (device interactive).
                if (mandatory && !PromptVisibility.chatResumed &&
                    PromptVisibility.isInteractive(applicationContext)
                ) {
                    PromptNotifications.launchChat(applicationContext)
                }
                val prompt = QuizScheduler.tick(applicationContext, now, mandatory)
                // Hand the live earn-time offer (if any) to the lock overlay; none clears it.
                LockOverlay.setEarnTimeOffer(prompt?.assignmentId, prompt?.rewardMinutes ?: 0)
            } catch (t: Throwable) {
                Log.w(TAG, "prompt tick failed: $t")
            }

            var base = db.deviceStateDao().get() ?: DeviceState.EMPTY
            val focus = db.focusScheduleDao().get() ?: FocusSchedule.EMPTY
            // Allowlist is active when the parent enabled it, inside the focus window, or while a
            // committed focus deadline still lies ahead.
            val inWindow = focus.isInWindow(now)
            val focusActive = now < base.focusCommittedUntil
            val effectiveAllowlist = (schedule?.allowlistMode == true) || inWindow || focusActive
            // Rising edge into focus: stamp the minimum-duration floor on the committed deadline.
            if (effectiveAllowlist && !prevEffectiveAllowlist && focus.minDurationMinutes > 0) {
                // Worked example: with minDurationMinutes = 20 the floor is now + 1_200_000 ms.
                // maxOf keeps a later deadline that is already committed. The new state is
                // persisted and also reassigned to base, so this tick's decision sees it.
                base = base.copy(focusCommittedUntil = maxOf(base.focusCommittedUntil, now + focus.minDurationMinutes * 60_000L))
                db.deviceStateDao().upsert(base)
            }
            // Folds the window and committed-focus cases into allowlistMode so Enforcement.decide
            // sees them. A null schedule is passed on unchanged.
            val effectiveSchedule = if (effectiveAllowlist && schedule != null && !schedule.allowlistMode)
                schedule.copy(allowlistMode = true) else schedule
            val decision = Enforcement.decide(EnforcementInputs(now, effectiveSchedule, base))
            LockOverlay.setCustomMessage(decision.customMessage)

            // A pending required update shows the lock surface without ever calling lockNow().
            val updateRequired = UpdateState.get(applicationContext)

            // Tick the ambient cartoon owner. Wrapped like the prompt tick so a hiccup never takes
            // down lock enforcement.
            try {
                // Allowlist mode counts as super-locked even while decision.locked is false.
                val superLocked = updateRequired != null || decision.locked || effectiveAllowlist
                val mandatoryActive = ChatController.mandatoryOpen() ||
                    PromptVisibility.quizResumed || PromptVisibility.chatResumed
                CartoonManager.tick(applicationContext, superLocked, mandatoryActive)
            } catch (t: Throwable) {
                Log.w(TAG, "cartoon tick failed: $t")
            }
            if (updateRequired != null) {
                LockOverlay.show(applicationContext, now, LockOverlay.Reason.UPDATE_REQUIRED)
                delay(TICK_MS)
                // This path skips budgets, the watchdog and the sync trigger, but still records
                // the allowlist state. Otherwise the rising edge could be stamped again once the
                // update clears.
                prevEffectiveAllowlist = effectiveAllowlist
                continue
            }

            if (!decision.locked) {
                if (effectiveAllowlist) {
                    // Foreground-app handling.
                    val fg = UsageTracker.currentForegroundFromSystem(applicationContext)
                    val allowed = db.budgetDao().all().filter { it.allowlistOnly }.map { it.packageName }
                    val allowedSet = allowed.toHashSet()
                    // The app's own package is always allowed, so its screens are never covered.
                    // When fg is null, the overlay is left as it was.
                    if (fg != null && (fg == applicationContext.packageName || fg in allowedSet)) {
                        // Allowed app: drop the overlay and count its budget.
                        LockOverlay.hide(applicationContext)
                        UsageTracker.evaluateBudgets(applicationContext)
                    } else if (fg != null) {
                        // A non-allowed app is on top: cover it, counting down to the earliest
                        // active terminator (focus window end or committed deadline).
                        val endsAt = mutableListOf<Long>()
                        if (inWindow) endsAt.add(endOfFocusWindowMs(now, focus))
                        if (focusActive) endsAt.add(base.focusCommittedUntil)
                        // Neither terminator active: fall back to the coming midnight.
                        if (endsAt.isEmpty()) {
                            // Computes the next local midnight in the default time zone. Calendar
                            // rolls DAY_OF_YEAR over into the next year when needed.
                            endsAt.add(Calendar.getInstance().apply {
                                add(Calendar.DAY_OF_YEAR, 1)
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }.timeInMillis)
                        }
                        // endsAt always has at least one entry here, so min() cannot throw.
                        LockOverlay.show(applicationContext, endsAt.min(), LockOverlay.Reason.ALLOWLIST)
                        LockOverlay.setAllowedApps(applicationContext, allowed)
                    }
                } else {
                    LockOverlay.hide(applicationContext)
                    UsageTracker.evaluateBudgets(applicationContext)
                }
            } else {
                // Only a forced lock calls lockNow(), once per lock deadline; every other locked
                // reason is covered by the overlay alone.
                when (decision.reason) {
                    EnforcementDecision.Reason.FORCED_LOCK -> {
                        // lastEnforcedLockUntil is local and starts at 0. After the service is
                        // recreated, lockNow() fires again for a deadline it already enforced.
                        if (base.lockUntil != lastEnforcedLockUntil) {
                            PolicyManager.lockNow(applicationContext); lastEnforcedLockUntil = base.lockUntil
                        }
                    }
                    else -> Unit
                }
                val reason = when (decision.reason) {
                    EnforcementDecision.Reason.BEDTIME -> LockOverlay.Reason.BEDTIME
                    EnforcementDecision.Reason.FORCED_LOCK -> LockOverlay.Reason.FORCED
                    else -> LockOverlay.Reason.UNKNOWN
                }
                LockOverlay.show(applicationContext, decision.unlockAt, reason)
            }

            TamperWatchdog.check(applicationContext)

            // Push the current status up the moment its reason changes.
            if (decision.reason != lastReason) {
                WorkManager.getInstance(applicationContext).enqueue(
                    OneTimeWorkRequest.Builder(SyncWorker::class.java).build(),
                )
            }
            lastReason = decision.reason

            delay(TICK_MS)
            // Updated after the delay, so the next tick compares against this tick's state.
            prevEffectiveAllowlist = effectiveAllowlist
        }
    }

    /**
     * Polling fallback: every [PULL_MS], runs one sync pass; failures are logged and retried
     * on the next round.
     */
    private suspend fun pullFallbackLoop() {
        while (scope.isActive) {
            // The delay comes first, so the first pull runs PULL_MS after creation.
            delay(PULL_MS)
            try { SyncWorker.syncOnce(applicationContext) } catch (t: Throwable) {
                Log.w(TAG, "pull-fallback failed: $t")
            }
        }
    }

    companion object {
        private const val TAG = "EnforcementService"
        private const val TICK_MS = 5_000L
        private const val PULL_MS = 30_000L
        /**
         * startForeground requires a non-zero notification id.
         */
        private const val NOTIF_ID = 0xC0DE

        /**
         * Creates the low-importance "tuckmein.enforcement" channel that the foreground
         * notifications post to; startForeground fails without it. Repeating it is harmless.
         */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(
                    "tuckmein.enforcement",
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
    }
}
