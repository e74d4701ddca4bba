/*
 * Room row for the quiz_assignments table, keyed by assignmentId. The nullable scheduling fields
 * and the defaulted bookkeeping fields let a row be built without them.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field after graphJson has a default, so category falls back to "other" and the timestamps
 * fall back to 0 rather than null.
 */
@Entity(tableName = "quiz_assignments")
data class QuizAssignmentEntity(
    @PrimaryKey val assignmentId: Long,
    val quizId: Long,
    val quizVersion: Int,
    val title: String,
    val mandatory: Boolean,
    val trigger: String,
    val runAtMs: Long?,
    val timeMinute: Int?,
    val daysMask: Int?,
    val passScorePct: Int,
    val rewardMinutes: Int,
    val offerOnLock: Boolean,
    val maxAttemptsPerDay: Int,
    val expiresAtMs: Long?,
    val graphJson: String,
    val category: String = "other",
    val lastShownDayKey: String? = null,
    val lastFiredAtMs: Long = 0,
    val activeClientId: String? = null,
    val activeStartedAtMs: Long = 0,
)
