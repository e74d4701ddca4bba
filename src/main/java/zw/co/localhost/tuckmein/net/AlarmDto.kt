/*
 * Parses one backend alarm through a generated Moshi adapter and converts it to the stored
 * AlarmEntity.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass
import zw.co.localhost.tuckmein.schedule.AlarmEntity

/** One alarm set by the parent; fields mirror [AlarmEntity]. */
@JsonClass(generateAdapter = true)
data class AlarmDto(
    val id: Long,
    val label: String,
    val timeMinute: Int,
    val daysMask: Int,
    val enabled: Boolean,
    val vibrate: Boolean,
    val snoozeMinutes: Int,
) {
    /**
     * The arguments are positional, so they must follow the order of AlarmEntity's constructor.
     */
    fun toEntity() = AlarmEntity(id, label, timeMinute, daysMask, enabled, vibrate, snoozeMinutes)
}
