package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The user's focus schedule: on which days and in which time-of-day window
 * focus should engage.
 */
@Entity(tableName = "focus_schedule")
data class FocusSchedule(
    @PrimaryKey val id: Long = SINGLETON_ID,
    val scheduleEnabled: Boolean = false,
    // Minutes past midnight, 0..1439.
    val startMinute: Int = 15 * 60,
    val endMinute: Int = 17 * 60,
    // Day mask, matched against the bits built by bitForDay().
    val daysMask: Int = 0x1F,
    // Shortest commitment the schedule itself will lock.
    val minDurationMinutes: Int = 25,
) {
    companion object {
        /**
         * Must match the id = 1 in the FocusScheduleDao query, or saved schedules are never found.
         */
        const val SINGLETON_ID = 1L
        /**
         * Disabled by default, with a 900..1020 window (15:00 to 17:00).
         */
        val EMPTY = FocusSchedule()
    }
}
