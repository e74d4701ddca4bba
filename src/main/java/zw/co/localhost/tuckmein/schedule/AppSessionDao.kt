/*
 * Room access to foreground-session rows: unsynced rows are read oldest first, marked synced by
 * id, and later pruned by end time.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AppSessionDao {
    @Insert
    suspend fun insert(row: AppSessionEntity): Long

    @Query("SELECT * FROM app_sessions WHERE synced = 0 ORDER BY started_at")
    suspend fun unsynced(): List<AppSessionEntity>

    @Query("UPDATE app_sessions SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    /**
     * Unsynced rows are kept, however old.
     */
    @Query("DELETE FROM app_sessions WHERE synced = 1 AND ended_at < :before")
    suspend fun pruneOldSynced(before: Long)
}
