/*
 * Room row for one queued quiz attempt per clientId, ordered by seq, with uploaded false until the
 * row is marked as sent.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "quiz_attempt_outbox")
data class QuizAttemptOutboxEntity(
    @PrimaryKey val clientId: String,
    val assignmentId: Long,
    val status: String,
    val startedAtMs: Long,
    val finishedAtMs: Long,
    val passed: Boolean,
    val bodyJson: String,
    val seq: Long,
    val uploaded: Boolean = false,
)
