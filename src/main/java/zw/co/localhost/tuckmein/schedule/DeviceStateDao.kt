/*
 * Stores one device_state row: observe streams it, get reads it once, and upsert replaces the
 * whole row.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceStateDao {
    /**
     * Id 1 matches SINGLETON_ID; the Flow emits null before any upsert.
     */
    @Query("SELECT * FROM device_state WHERE id = 1")
    fun observe(): Flow<DeviceState?>

    @Query("SELECT * FROM device_state WHERE id = 1")
    suspend fun get(): DeviceState?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: DeviceState)
}
