package zw.co.localhost.tuckmein.quiz

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import zw.co.localhost.tuckmein.net.QuizAssignmentDto
import zw.co.localhost.tuckmein.prompt.Assistant
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.prompt.PromptVisibility
import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore

/**
 * Scheduling engine for assigned quizzes.
 *
 * Per assignment:
 *  - decide whether it is due, via [QuizTriggers];
 *  - make sure its media is available ([QuizMediaCache]);
 *  - post a "tap to start" notification ([PromptNotifications.showQuiz]) and
 *    auto-launch [QuizActivity];
 *  - mandatory quizzes get no notification, only the auto-launch;
 *  - reward quizzes are surfaced as a [RewardOffer] plus a once-a-day nudge.
 */
object QuizScheduler {

    /**
     * Applies a fresh assignment list from the server. Fields are overwritten
     * from [dtos] while local bookkeeping (day key, fire time, active client)
     * is preserved; rows missing from [dtos] are deleted and their
     * notifications cancelled.
     */
    suspend fun persistFromPull(context: Context, dtos: List<QuizAssignmentDto>) {
        val dao = ScheduleStore.get(context).quizDao()

        // Read before any upsert so prev still holds the old bookkeeping, and so the deleted set
        // is computed against the pre-pull rows.
        val existing = dao.assignments().associateBy { it.assignmentId }
        for (dto in dtos) {
            val prev = existing[dto.assignmentId]
            dao.upsertAssignment(
                QuizAssignmentEntity(
                    assignmentId = dto.assignmentId,
                    quizId = dto.quizId,
                    quizVersion = dto.quizVersion,
                    title = dto.title,
                    mandatory = dto.mandatory,
                    trigger = dto.trigger,
                    runAtMs = dto.runAtMs,
                    timeMinute = dto.timeMinute,
                    daysMask = dto.daysMask,
                    passScorePct = dto.passScorePct,
                    rewardMinutes = dto.rewardMinutes,
                    offerOnLock = dto.offerOnLock,
                    maxAttemptsPerDay = dto.maxAttemptsPerDay,
                    expiresAtMs = dto.expiresAtMs,
                    graphJson = dto.graphJson,
                    category = dto.category,
                    // Preserved across re-pulls:
                    lastShownDayKey = prev?.lastShownDayKey,
                    lastFiredAtMs = prev?.lastFiredAtMs ?: 0L,
                    activeClientId = prev?.activeClientId,
                    activeStartedAtMs = prev?.activeStartedAtMs ?: 0L,
                ),
            )
        }

        // Assignments no longer on the server: clear the notification and row.
        val incomingIds = dtos.map { it.assignmentId }
        for (gone in existing.keys - incomingIds.toSet()) {
            PromptNotifications.cancelQuiz(context, gone)
        }
        // An empty pull clears every row directly instead of passing an empty exclusion list.
        if (incomingIds.isEmpty()) {
            dao.clearAssignments()
        } else {
            dao.deleteAssignmentsExcept(incomingIds)
        }
        // Runs after the deletions so the cache is reconciled against the surviving rows only.
        QuizMediaCache.reconcile(context, dao.assignments())

        // Start downloading media for whatever is now assigned.
        QuizMediaCache.enqueueDownloads(context)
    }

    /** A reward quiz offer the caller should surface in-app right now. */
    data class RewardOffer(
        val assignmentId: Long,
        val rewardMinutes: Int,
        val attemptsLeft: Int,
    )

    /**
     * One evaluation tick. Returns the reward offer the UI layer should show
     * right now, if any.
     *
     * While [chatOwnsScreen] is true no quiz screen is auto-launched.
     */
    suspend fun tick(
        context: Context,
        now: Long,
        chatOwnsScreen: Boolean,
    ): RewardOffer? {
        val dao = ScheduleStore.get(context).quizDao()
        val assignments = dao.assignments()
        if (assignments.isEmpty()) return null
        // Notifications are only posted and quizzes only launched while interactive.
        val interactive = PromptVisibility.isInteractive(context)

        val cal = Calendar.getInstance().apply { timeInMillis = now }
        /**
         * Example: 14:30 gives 870.
         */
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        /**
         * Example: Wednesday is bit 2, giving 4; Sunday gives 64.
         */
        val dayMask = 1 shl dayBit(cal)
        /**
         * Cloned so cal is not moved; this is local midnight of the current day.
         */
        val todayStart = (cal.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        /**
         * Same device timezone as cal, so the day key and todayStart change together.
         */
        val dayKey = dayKey(now)

        var rewardOffer: RewardOffer? = null
        // The mandatory quiz to launch after the loop; the first settled one wins.
        var pinned: QuizAssignmentEntity? = null

        for (a in assignments) {
            // Expired assignments fire nothing.
            if (a.expiresAtMs != null && now >= a.expiresAtMs) continue

            // Reward quizzes are offered in-app rather than launched.
            if (a.trigger == QuizTriggers.REWARD) {
                // Completions since local midnight count against the daily attempt limit.
                val used = dao.completedSince(a.assignmentId, todayStart)
                val left = QuizTriggers.rewardAttemptsLeft(a.maxAttemptsPerDay, used)
                if (left <= 0) continue

                // Restore any consumed media so the quiz can still be played.
                val graph = QuizGraphParser.parse(a.graphJson)
                graph?.let { QuizMediaCache.reviveConsumed(context, it) }

                // Only the first qualifying reward assignment becomes the offer; the rest still
                // get their nudge.
                if (a.offerOnLock && rewardOffer == null) {
                    rewardOffer = RewardOffer(a.assignmentId, a.rewardMinutes, left)
                }
                // Nudge at most once per day.
                if (a.lastShownDayKey != dayKey && interactive) {
                    PromptNotifications.showQuiz(
                        context,
                        a.assignmentId,
                        "Earn time with ${Assistant.name(context)}",
                        "Pass \"${a.title}\" to earn ${a.rewardMinutes} extra minutes.",
                    )
                    // Storing today's key keeps the nudge from repeating until the date changes.
                    dao.upsertAssignment(a.copy(lastShownDayKey = dayKey))
                }
                continue
            }

            val lastFinishedAt = dao.lastFinalFinishedAt(a.assignmentId)
            val due = QuizTriggers.isDue(
                QuizTriggers.Inputs(
                    trigger = a.trigger,
                    nowMs = now,
                    runAtMs = a.runAtMs,
                    timeMinute = a.timeMinute,
                    daysMask = a.daysMask,
                    expiresAtMs = a.expiresAtMs,
                    todayStartMs = todayStart,
                    minuteOfDay = minuteOfDay,
                    todayBit = dayMask,
                    lastFinalFinishedAtMs = lastFinishedAt,
                ),
            )
            // A mandatory quiz that has already been started stays active
            // even when it is not due.
            val activeRevisit = a.mandatory && a.activeClientId != null
            // A mandatory quiz with an active client is revisited even when isDue says no, so it
            // keeps being relaunched.
            if (!due && !activeRevisit) continue

            // An assignment whose graph fails to parse is skipped.
            val graph = QuizGraphParser.parse(a.graphJson) ?: continue

            // Restore consumed media, then require the media to be settled
            // before anything is shown.
            QuizMediaCache.reviveConsumed(context, graph)
            // Unsettled media skips this tick only; the check repeats on later ticks.
            if (!QuizMediaCache.isSettled(context, graph)) continue

            if (a.mandatory) {
                // No notification for a mandatory quiz, only the launch below.
                if (pinned == null) pinned = a
            } else {
                // Post the "tap to start" notification at most once per
                // period, then auto-launch the quiz screen.
                val start = QuizTriggers.periodStart(
                    QuizTriggers.Inputs(
                        trigger = a.trigger,
                        nowMs = now,
                        runAtMs = a.runAtMs,
                        timeMinute = a.timeMinute,
                        daysMask = a.daysMask,
                        expiresAtMs = a.expiresAtMs,
                        todayStartMs = todayStart,
                        minuteOfDay = minuteOfDay,
                        todayBit = dayMask,
                        lastFinalFinishedAtMs = lastFinishedAt,
                    ),
                )
                // Fires at most once per period: zero means never fired, and a fire time before
                // the current period start is stale. Example: period starts at 09:00 today and the
                // last fire was yesterday, so it fires again.
                if (start != null && (a.lastFiredAtMs <= 0L || a.lastFiredAtMs < start)) {
                    // Skipping here leaves lastFiredAtMs untouched, so the notification still goes
                    // out on the first interactive tick within the same period.
                    if (!interactive) continue
                    PromptNotifications.showQuiz(
                        context,
                        a.assignmentId,
                        "${Assistant.name(context)} has a ${QuizCategory.of(a.category).label} quiz for you",
                        a.title.ifBlank { "Tap to start." },
                    )
                    if (!chatOwnsScreen && !PromptVisibility.quizResumed) {
                        PromptNotifications.launchQuiz(context, a.assignmentId)
                    }
                    // Recorded even when the launch was held back by chat or an already resumed
                    // quiz, so this period gets no second notification or launch.
                    dao.upsertAssignment(a.copy(lastFiredAtMs = now))
                }
            }
        }

        // Launch the pending mandatory quiz unless it is already on screen.
        val forced = pinned
        if (forced != null) {
            // currentAssignmentId is only consulted while a quiz screen is resumed.
            val currentId = if (PromptVisibility.quizResumed) QuizActivity.currentAssignmentId else null
            // Mandatory quizzes keep no fire time, so this relaunches on every tick until the quiz
            // is on screen.
            if (currentId != forced.assignmentId) {
                if (!chatOwnsScreen && interactive) {
                    PromptNotifications.launchQuiz(context, forced.assignmentId)
                }
            }
        }

        return rewardOffer
    }

    /** `yyyy-MM-dd` in the device timezone. */
    fun dayKey(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    /** Mon→bit0 … Sun→bit6. */
    private fun dayBit(cal: Calendar): Int = when (cal.get(Calendar.DAY_OF_WEEK)) {
        // Calendar numbers the week from Sunday, so this maps it to Monday-first bits; the else
        // branch covers Sunday.
        Calendar.MONDAY -> 0
        Calendar.TUESDAY -> 1
        Calendar.WEDNESDAY -> 2
        Calendar.THURSDAY -> 3
        Calendar.FRIDAY -> 4
        Calendar.SATURDAY -> 5
        else -> 6
    }
}
