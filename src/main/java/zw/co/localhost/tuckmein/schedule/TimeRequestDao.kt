/*
 * Stores extra-time requests and moves them from pending to a resolved status, while flows stream
 * either every request or only the pending ones.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TimeRequestDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(request: TimeRequest): Long

    /**
     * Sets the status and resolve time in place; an id with no row changes nothing.
     */
    @Query("UPDATE time_request SET status = :status, resolvedAt = :resolvedAt WHERE id = :id")
    suspend fun resolve(id: Long, status: String, resolvedAt: Long)

    @Query("SELECT * FROM time_request WHERE id = :id")
    suspend fun byId(id: Long): TimeRequest?

    @Query("SELECT * FROM time_request ORDER BY requestedAt DESC")
    fun observeAll(): Flow<List<TimeRequest>>

    @Query("SELECT * FROM time_request WHERE status = 'pending' ORDER BY requestedAt ASC")
    fun observePending(): Flow<List<TimeRequest>>
}
