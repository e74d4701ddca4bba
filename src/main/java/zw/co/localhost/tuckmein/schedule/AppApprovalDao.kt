/*
 * Room access to per-package approval rows, where upsertAll replaces rows sharing a packageName.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppApprovalDao {
    @Query("SELECT * FROM app_approvals")
    suspend fun all(): List<AppApprovalEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<AppApprovalEntity>)

    @Query("DELETE FROM app_approvals")
    suspend fun clear()

    /**
     * Returns null when the package has no row.
     */
    @Query("SELECT status FROM app_approvals WHERE packageName = :pkg")
    suspend fun statusFor(pkg: String): String?
}
