/*
 * Appends tamper events and streams the full log, newest first, emitting again whenever the table
 * changes.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TamperLogDao {
    @Insert
    suspend fun insert(event: TamperEventEntity)

    @Query("SELECT * FROM tamper_event ORDER BY at DESC")
    fun observeRecent(): Flow<List<TamperEventEntity>>
}
