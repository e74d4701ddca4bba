/*
 * Holds one quiz assignment decoded from JSON by a Moshi-generated adapter, and fields that the
 * JSON leaves out take the defaults shown.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/**
 * Only assignmentId and quizId lack defaults, so JSON without them fails to decode.
 */
@JsonClass(generateAdapter = true)
data class QuizAssignmentDto(
    val assignmentId: Long,
    val quizId: Long,
    val quizVersion: Int = 0,
    val title: String = "",
    val mandatory: Boolean = false,
    val trigger: String = "now",
    val runAtMs: Long? = null,
    val timeMinute: Int? = null,
    val daysMask: Int? = null,
    val passScorePct: Int = 80,
    val rewardMinutes: Int = 15,
    val offerOnLock: Boolean = false,
    val maxAttemptsPerDay: Int = 3,
    val expiresAtMs: Long? = null,
    val graphJson: String = "",
    val category: String = "other",
)
