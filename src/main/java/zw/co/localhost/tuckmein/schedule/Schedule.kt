package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

/**
 * The device's sleep schedule.
 *
 * Times are minutes-of-day in the device's LOCAL clock and repeat weekly;
 * [daysMask] selects weekdays (bit 0 = Monday … bit 6 = Sunday).
 *
 * When [weekendActive], days whose bit is set in [weekendDaysMask] use
 * `weekendStartMinute`→`weekendEndMinute` instead of the weekday window.
 *
 * [allowlistMode] switches enforcement from blocklist to allowlist.
 */
@Entity(tableName = "schedule")
data class Schedule(
    @PrimaryKey val id: Long,
    val active: Boolean,
    val startMinute: Int,
    val endMinute: Int,
    val daysMask: Int,
    val graceMinutes: Int = 0,
    val weekendActive: Boolean = false,
    val weekendStartMinute: Int = 22 * 60,
    val weekendEndMinute: Int = 8 * 60,
    val weekendDaysMask: Int = 0x60, // Sat + Sun
    val allowlistMode: Boolean = false,
)

/** When the current bedtime window ends. */
fun Schedule.unlockAt(now: Long): Long {
    val nowCal = Calendar.getInstance().apply { timeInMillis = now }
    val minuteOfDay = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
    val yesterday = (nowCal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
    /**
     * In the morning part of last night's overnight window, that window ends it. With no window
     * today, the weekday times are still used to compute the unlock time.
     */
    val window = activeWindow(this, yesterday)?.takeIf { it.endMinute <= it.startMinute && minuteOfDay < it.endMinute }
        ?: activeWindow(this, nowCal) ?: BedtimeWindow(startMinute, endMinute)
    return (nowCal.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, window.endMinute / 60)
        set(Calendar.MINUTE, window.endMinute % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // If the end has already passed (for example 07:00 when it is now 09:00, or 06:30 of an
        // overnight window that started at 20:30), push it a day later so the result always lies
        // after now; in the morning part of an overnight window the end is still today.
        if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis
}

fun bitForDay(cal: Calendar): Int {
    // DAY_OF_WEEK runs Sunday=1 … Saturday=7; adding 5 mod 7 gives Monday (2) → 0 and Sunday (1) →
    // 6, matching the daysMask bit order.
    val dayIndex = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
    return 1 shl dayIndex
}

/**
 * The window that begins today, the weekend window taking precedence, or
 * null when no window applies.
 */
fun activeWindow(schedule: Schedule, cal: Calendar): BedtimeWindow? {
    val bit = bitForDay(cal)
    return when {
        // The weekend check comes first so it overrides the weekday window on days set in both
        // masks. `bit and mask` binds tighter than `!=`.
        schedule.weekendActive && bit and schedule.weekendDaysMask != 0 ->
            BedtimeWindow(schedule.weekendStartMinute, schedule.weekendEndMinute)
        schedule.active && bit and schedule.daysMask != 0 ->
            BedtimeWindow(schedule.startMinute, schedule.endMinute)
        else -> null
    }
}
