package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.net.QuizAnswerDto

/**
 * The per-attempt result the runtime renders: score, maximum, percentage,
 * whether the video was completed, and the graded answers.
 */
data class QuizResult(
    val score: Int,
    val maxScore: Int,
    val scorePct: Int,
    val videoCompleted: Boolean?,
    val answers: List<QuizAnswerDto>,
)
