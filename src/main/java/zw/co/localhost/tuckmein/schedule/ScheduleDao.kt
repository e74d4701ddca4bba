package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScheduleDao {
    /** The single persisted row, whatever its id. */
    @Query("SELECT * FROM schedule LIMIT 1")
    suspend fun first(): Schedule?

    /** The schedule if (and only if) enforcement is currently switched on. */
    @Query("SELECT * FROM schedule WHERE active = 1 LIMIT 1")
    suspend fun active(): Schedule?

    @Query("SELECT * FROM schedule")
    suspend fun all(): List<Schedule>

    /**
     * Same id overwrites the row. A new id adds a second row, and first() has no ORDER BY, so
     * which row it returns is not fixed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(schedule: Schedule)

    @Query("DELETE FROM schedule WHERE id = :id")
    suspend fun delete(id: Long)
}
