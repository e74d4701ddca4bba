package zw.co.localhost.tuckmein.schedule

import java.util.Calendar

/**
 * True when [now] falls inside the schedule's daily window (enabled, on an
 * included day, at a minute-of-day in [start,end)). Handles an overnight window
 * (start > end) as "after start OR before end". All times are local wall-clock.
 */
fun FocusSchedule.isInWindow(now: Long): Boolean {
    if (!scheduleEnabled) return false
    val cal = Calendar.getInstance().also { it.timeInMillis = now }
    if ((bitForDay(cal) and daysMask) == 0) return false
    val minute = cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]
    // Equal start and end give an empty range, so it never matches. Overnight example: 1320..360
    // matches minute 1380 and 120, not 600.
    return if (startMinute <= endMinute) {
        minute in startMinute until endMinute
    } else {
        minute >= startMinute || minute < endMinute
    }
}
