package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A locally configured alarm.
 */
@Entity(tableName = "alarms")
data class AlarmEntity(
    @PrimaryKey val id: Long,
    val label: String,
    val timeMinute: Int,
    val daysMask: Int,
    val enabled: Boolean,
    val vibrate: Boolean,
    val snoozeMinutes: Int,
)
