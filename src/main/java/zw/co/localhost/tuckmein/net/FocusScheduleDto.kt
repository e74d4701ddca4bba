/*
 * JSON schedule settings: an enable flag, start and end minutes, an integer days mask and a
 * minimum duration in minutes.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FocusScheduleDto(
    val scheduleEnabled: Boolean,
    val startMinute: Int,
    val endMinute: Int,
    val daysMask: Int,
    val minDurationMinutes: Int,
)
