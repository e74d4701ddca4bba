/*
 * Carries one quiz attempt as a JSON body, written by a Moshi-generated adapter.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/**
 * No field has a default, and only finishedAtMs and videoCompleted may be null.
 */
@JsonClass(generateAdapter = true)
data class QuizAttemptBody(
    val clientId: String,
    val assignmentId: Long,
    val quizVersion: Int,
    val status: String,
    val startedAtMs: Long,
    val finishedAtMs: Long?,
    val score: Int,
    val maxScore: Int,
    val scorePct: Int,
    val passed: Boolean,
    val rewardMinutes: Int,
    val answers: List<QuizAnswerDto>,
    val videoCompleted: Boolean?,
)
