package zw.co.localhost.tuckmein.usage

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import java.util.Calendar
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.prompt.PromptVisibility
import zw.co.localhost.tuckmein.quiz.QuizScheduler
import zw.co.localhost.tuckmein.schedule.AppApprovalEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.UsageToday

/**
 * Reads the foreground app from the system's usage events, counts its time per day and covers
 * it once its daily budget is used up or while it is not approved.
 */
object UsageTracker {
    /** How far back the foreground app is looked for: an app can stay on top for hours. */
    private const val LOOKBACK_MS = 24 * 60 * 60_000L

    /** Longest gap between two evaluations that is counted as use; a longer one counts nothing. */
    private const val MAX_STEP_MS = 60_000L

    @Volatile private var lastEvalMs = 0L

    /** The package that last moved to the foreground; null when unknown or without usage access. */
    @Suppress("DEPRECATION") // MOVE_TO_FOREGROUND has the value of ACTIVITY_RESUMED on every API.
    fun currentForegroundFromSystem(context: Context): String? = runCatching {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usm.queryEvents(now - LOOKBACK_MS, now)
        val event = UsageEvents.Event()
        var last: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) last = event.packageName
        }
        last
    }.getOrNull()

    @Suppress("DEPRECATION") // checkOpNoThrow is the form that every API level has.
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return ops.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Adds the time since the last call to the foreground app's row for today (rows of other days
     * are pruned), then covers that app until midnight when its budget is spent, or while its
     * approval is pending or blocked. A budget of 0 or less sets no limit; while an approved
     * extension runs (before DeviceState.unlockUntil) a spent budget covers nothing.
     */
    suspend fun evaluateBudgets(context: Context) {
        val now = System.currentTimeMillis()
        val step = (now - lastEvalMs).takeIf { it in 0..MAX_STEP_MS } ?: 0L
        lastEvalMs = now
        // Time with the screen off is nobody's use.
        if (!PromptVisibility.isInteractive(context)) return
        val pkg = currentForegroundFromSystem(context) ?: return
        val db = ScheduleStore.get(context)
        val dao = db.usageDao()
        val day = QuizScheduler.dayKey(now)
        dao.pruneOtherDays(day)
        val row = dao.row(pkg, day) ?: UsageToday(pkg, day, 0L)
        val used = row.secondsUsed + step / 1000
        dao.upsert(row.copy(secondsUsed = used))

        val budget = db.budgetDao().byPackage(pkg)
        val spent = budget != null && budget.dailyMinutes > 0 && used >= budget.dailyMinutes * 60L
        // An approved extension (more time asked for, or earned by a quiz) lifts the budget cover;
        // device state is read only for a spent budget, not on every tick.
        val overBudget = spent && now >= (db.deviceStateDao().get()?.unlockUntil ?: 0L)
        val status = db.appApprovalDao().statusFor(pkg)
        val unapproved = status == AppApprovalEntity.STATUS_PENDING || status == AppApprovalEntity.STATUS_BLOCKED
        if (overBudget || unapproved) LockOverlay.show(context, nextMidnight(now), LockOverlay.Reason.BUDGET)
    }

    private fun nextMidnight(now: Long): Long = Calendar.getInstance().apply {
        timeInMillis = now
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
