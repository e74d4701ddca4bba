/*
 * Room row holding the seconds one app package was used on one day, keyed by package and day
 * together.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "usage_today", primaryKeys = ["pkg", "dayKey"])
data class UsageToday(
    @ColumnInfo(name = "pkg") val packageName: String,
    val dayKey: String,
    val secondsUsed: Long,
)
