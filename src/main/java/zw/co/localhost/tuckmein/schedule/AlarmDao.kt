/*
 * Room access to the alarms table: suspending reads, an upsert that replaces any row with the same
 * id, and deletes by id or by a keep list.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AlarmDao {
    @Query("SELECT * FROM alarms ORDER BY timeMinute")
    suspend fun all(): List<AlarmEntity>

    @Query("SELECT * FROM alarms WHERE enabled = 1")
    suspend fun allEnabled(): List<AlarmEntity>

    @Query("SELECT * FROM alarms WHERE id = :id")
    suspend fun byId(id: Long): AlarmEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(alarm: AlarmEntity)

    @Query("DELETE FROM alarms WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * An empty keep list matches no id, so every alarm row is deleted.
     */
    @Query("DELETE FROM alarms WHERE id NOT IN (:keep)")
    suspend fun deleteExcept(keep: List<Long>)
}
