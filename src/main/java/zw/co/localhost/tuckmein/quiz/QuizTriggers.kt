package zw.co.localhost.tuckmein.quiz

/**
 * Pure scheduling decisions for quizzes, separated from Room/clock/VideoView so the recurring/once
 * rules can be verified without an Android runtime.
 *
 * A quiz "period" is delineated by the scheduled moment the quiz last became due:
 *   - once      → the absolute run_at_ms (one-shot)
 *   - recurring → today's scheduled time, but only on a day in run_days _and after it has now
 *                 arrived today_.
 *   - now       → epoch (due immediately, regardless of time/day)
 *   - any other trigger (including reward) → no period
 * An attempt's FINAL submission at-or-after that period start means it's already done for the period.
 * expires_at_ms is a hard end for every trigger.
 */
object QuizTriggers {
    const val ONCE = "once"
    const val RECURRING = "recurring"
    const val NOW = "now"
    const val REWARD = "reward"

    /** Inputs: everything the math needs, no Android types. */
    data class Inputs(
        val trigger: String,
        val nowMs: Long,
        /** once: absolute fire time */
        val runAtMs: Long?,
        /** recurring: scheduled minute-of-day */
        val timeMinute: Int?,
        /** recurring: day-of-week bitmask */
        val daysMask: Int?,
        val expiresAtMs: Long?,
        /** epoch ms of today's 00:00 */
        val todayStartMs: Long,
        /** minutes since midnight for [nowMs] */
        val minuteOfDay: Int,
        /** bit in daysMask for today */
        val todayBit: Int,
        /** finished_at_ms of the latest FINAL attempt, if any */
        val lastFinalFinishedAtMs: Long?,
    )

    /**
     * Current period's start epoch ms — the scheduled moment for the quiz this period — or null if
     * no period is currently eligible (not yet due, past expiry, a recurring day that isn't in
     * the mask, or an unhandled trigger).
     */
    fun periodStart(i: Inputs): Long? {
        /**
         * Expiry is checked before the trigger, so it ends every kind, including now, and it is
         * exclusive: at exactly expiresAtMs there is no period.
         */
        if (i.expiresAtMs != null && i.nowMs >= i.expiresAtMs) return null
        return when (i.trigger) {
            // A period start of 0 means any FINAL attempt counts as done, so a now quiz stays due
            // only until its first FINAL finish.
            NOW -> 0L
            ONCE -> i.runAtMs?.takeIf { i.nowMs >= it }
            RECURRING -> {
                val minute = i.timeMinute ?: return null
                // A null mask matches no day, so the quiz is never due.
                if (((i.daysMask ?: 0) and i.todayBit) == 0) return null
                // Before today's scheduled minute there is no period; yesterday's is not carried
                // over.
                if (i.minuteOfDay < minute) return null
                // For example, minute 480 gives todayStartMs + 28,800,000 (08:00).
                i.todayStartMs + minute * 60_000L
            }
            else -> null
        }
    }

    /** True if the quiz has a current period and no FINAL attempt finished inside it. */
    fun isDue(i: Inputs): Boolean {
        val start = periodStart(i) ?: return false
        val finished = i.lastFinalFinishedAtMs ?: return true
        // A finish exactly at the period start counts as done.
        return finished < start
    }

    /** Starts remaining for a reward quiz: the cap less the completed count, never below zero. */
    fun rewardAttemptsLeft(maxAttemptsPerDay: Int, completedToday: Int): Int =
        (maxAttemptsPerDay - completedToday).coerceAtLeast(0)
}
