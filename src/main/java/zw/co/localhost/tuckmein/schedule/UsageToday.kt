package zw.co.localhost.tuckmein.schedule

/**
 * One package's usage for one day, identified by dayKey, counted in seconds.
 */
data class UsageToday(
    val packageName: String,
    val dayKey: String,
    val secondsUsed: Long,
)
