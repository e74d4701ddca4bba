package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass
import zw.co.localhost.tuckmein.schedule.Schedule

/** The sleep schedule as the backend sends it; fields and defaults mirror [Schedule]. */
@JsonClass(generateAdapter = true)
data class ScheduleDto(
    val id: Long,
    val active: Boolean,
    val startMinute: Int,
    val endMinute: Int,
    val daysMask: Int,
    val graceMinutes: Int = 0,
    val weekendActive: Boolean = false,
    val weekendStartMinute: Int = 22 * 60,
    val weekendEndMinute: Int = 8 * 60,
    val weekendDaysMask: Int = 0x60,
    val allowlistMode: Boolean = false,
) {
    fun toEntity() = Schedule(
        id, active, startMinute, endMinute, daysMask, graceMinutes, weekendActive,
        weekendStartMinute, weekendEndMinute, weekendDaysMask, allowlistMode,
    )
}
