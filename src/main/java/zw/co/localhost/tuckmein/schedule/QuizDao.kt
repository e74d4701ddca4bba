/*
 * Room queries for quiz assignments, the attempt outbox and quiz media. Upserts replace rows by
 * primary key, and the keep-list deletes remove every row not listed.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuizDao {
    @Query("SELECT * FROM quiz_assignments ORDER BY title")
    suspend fun assignments(): List<QuizAssignmentEntity>

    @Query("SELECT * FROM quiz_assignments WHERE assignmentId = :id")
    suspend fun assignment(id: Long): QuizAssignmentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAssignment(row: QuizAssignmentEntity)

    /**
     * An empty keep list gives NOT IN (), which SQLite treats as true, so every assignment row is
     * removed.
     */
    @Query("DELETE FROM quiz_assignments WHERE assignmentId NOT IN (:keep)")
    suspend fun deleteAssignmentsExcept(keep: List<Long>)

    @Query("DELETE FROM quiz_assignments")
    suspend fun clearAssignments()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAttempt(row: QuizAttemptOutboxEntity)

    /**
     * Returns unsent attempts, lowest seq first, and a row stays here until markUploaded or
     * deleteAttempt matches it.
     */
    @Query("SELECT * FROM quiz_attempt_outbox WHERE uploaded = 0 ORDER BY seq")
    suspend fun pendingAttempts(): List<QuizAttemptOutboxEntity>

    @Query("SELECT * FROM quiz_attempt_outbox WHERE clientId = :clientId")
    suspend fun attempt(clientId: String): QuizAttemptOutboxEntity?

    @Query("UPDATE quiz_attempt_outbox SET uploaded = 1 WHERE clientId = :clientId AND seq = :seq")
    suspend fun markUploaded(clientId: String, seq: Long)

    /**
     * Like markUploaded, this also matches seq, so a row re-upserted with a new seq since it was
     * read is left untouched.
     */
    @Query("DELETE FROM quiz_attempt_outbox WHERE clientId = :clientId AND seq = :seq")
    suspend fun deleteAttempt(clientId: String, seq: Long)

    /**
     * Only uploaded rows whose finishedAtMs is strictly below the cutoff are removed, and pending
     * rows are kept whatever their age.
     */
    @Query("DELETE FROM quiz_attempt_outbox WHERE uploaded = 1 AND finishedAtMs < :before")
    suspend fun pruneUploaded(before: Long)

    /**
     * Null when the outbox is empty.
     */
    @Query("SELECT MAX(seq) FROM quiz_attempt_outbox")
    suspend fun maxSeq(): Long?

    @Query("SELECT COUNT(*) FROM quiz_attempt_outbox WHERE assignmentId = :assignmentId AND status = 'completed' AND startedAtMs > :sinceMs")
    suspend fun completedSince(assignmentId: Long, sinceMs: Long): Int

    /**
     * Null when this assignment has no completed attempt, since attempts with other statuses are
     * ignored.
     */
    @Query("SELECT MAX(finishedAtMs) FROM quiz_attempt_outbox WHERE assignmentId = :assignmentId AND status = 'completed'")
    suspend fun lastFinalFinishedAt(assignmentId: Long): Long?

    @Query("SELECT * FROM quiz_media")
    suspend fun media(): List<QuizMediaEntity>

    @Query("SELECT * FROM quiz_media WHERE mediaId IN (:ids)")
    suspend fun mediaByIds(ids: List<Long>): List<QuizMediaEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMedia(row: QuizMediaEntity)

    /**
     * Same empty-list behaviour as deleteAssignmentsExcept, so an empty keep list clears
     * quiz_media.
     */
    @Query("DELETE FROM quiz_media WHERE mediaId NOT IN (:keep)")
    suspend fun deleteMediaExcept(keep: List<Long>)
}
