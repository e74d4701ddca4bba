package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-app daily minute budget.
 */
@Entity(tableName = "app_budgets")
data class AppBudget(
    @PrimaryKey val packageName: String,
    val dailyMinutes: Int,
    val allowlistOnly: Boolean = false,
)
