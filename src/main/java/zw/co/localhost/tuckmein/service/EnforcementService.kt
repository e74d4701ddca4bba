package zw.co.localhost.tuckmein.service

import java.util.Calendar

import zw.co.localhost.tuckmein.schedule.FocusSchedule

/**
 * Returns the time at which the focus window ends, on the day of [nowMs].
 */
internal fun endOfFocusWindowMs(nowMs: Long, fs: FocusSchedule): Long {
    // Example: endMinute 450 sets 07:30; with startMinute 1320 (22:00) the result is 07:30 the day
    // after nowMs.
    val cal = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, fs.endMinute / 60)
        set(Calendar.MINUTE, fs.endMinute % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // An overnight window (end at or before start) ends on the next day.
        if (fs.endMinute <= fs.startMinute) {
            add(Calendar.DAY_OF_YEAR, 1)
        }
    }
    return cal.timeInMillis
}
