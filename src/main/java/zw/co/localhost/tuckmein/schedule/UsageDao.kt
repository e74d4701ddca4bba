/*
 * Reads and replaces per-app usage rows looked up by package and day key, one day at a time.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UsageDao {
    @Query("SELECT * FROM usage_today WHERE pkg = :pkg AND dayKey = :dayKey")
    suspend fun row(pkg: String, dayKey: String): UsageToday?

    @Query("SELECT * FROM usage_today WHERE dayKey = :dayKey")
    suspend fun rowsForDay(dayKey: String): List<UsageToday>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: UsageToday)

    /**
     * Deletes every row whose day key differs, so only the kept day's rows remain.
     */
    @Query("DELETE FROM usage_today WHERE dayKey != :keepDayKey")
    suspend fun pruneOtherDays(keepDayKey: String)
}
