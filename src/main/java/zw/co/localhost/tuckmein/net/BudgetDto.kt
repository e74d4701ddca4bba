package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass
import zw.co.localhost.tuckmein.schedule.AppBudget

/** One app's daily minute budget; fields mirror [AppBudget]. */
@JsonClass(generateAdapter = true)
data class BudgetDto(
    val packageName: String,
    val dailyMinutes: Int,
    val allowlistOnly: Boolean = false,
) {
    fun toEntity() = AppBudget(packageName, dailyMinutes, allowlistOnly)
}
