/*
 * Room access to the app_budgets table, one row per package: observeAll emits the full list again
 * when the table changes, and the suspend methods read, replace or delete rows.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface BudgetDao {
    @Query("SELECT * FROM app_budgets")
    fun observeAll(): Flow<List<AppBudget>>

    @Query("SELECT * FROM app_budgets")
    suspend fun all(): List<AppBudget>

    /**
     * Returns null when the package has no budget.
     */
    @Query("SELECT * FROM app_budgets WHERE packageName = :pkg")
    suspend fun byPackage(pkg: String): AppBudget?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(budget: AppBudget)

    @Query("DELETE FROM app_budgets WHERE packageName = :pkg")
    suspend fun delete(pkg: String)
}
