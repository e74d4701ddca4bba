/*
 * Reads the single focus_schedule row once and replaces the whole row on upsert.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FocusScheduleDao {
    /**
     * Null until the first upsert; id 1 is SINGLETON_ID.
     */
    @Query("SELECT * FROM focus_schedule WHERE id = 1")
    suspend fun get(): FocusSchedule?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(schedule: FocusSchedule)
}
