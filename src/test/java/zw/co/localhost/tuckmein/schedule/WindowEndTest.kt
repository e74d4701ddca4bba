package zw.co.localhost.tuckmein.schedule

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import zw.co.localhost.tuckmein.service.endOfFocusWindowMs

/** The end of an overnight window, asked in its evening part and in its morning part. */
class WindowEndTest {
    private fun jan(day: Int, hour: Int, minute: Int): Long =
        Calendar.getInstance().apply { clear(); set(2025, Calendar.JANUARY, day, hour, minute) }.timeInMillis

    @Test fun bedtimeUnlocksAtTheComingEnd() {
        val schedule = Schedule(id = 1, active = true, startMinute = 20 * 60 + 30, endMinute = 6 * 60 + 30, daysMask = 0x7F)
        assertEquals(jan(15, 6, 30), schedule.unlockAt(jan(15, 5, 0)))
        assertEquals(jan(16, 6, 30), schedule.unlockAt(jan(15, 21, 0)))
    }

    @Test fun theMorningBelongsToLastNightsWindow() {
        // Weekdays 21:00 to 06:30; Saturday and Sunday nights 22:00 to 08:00. 13 January is a Monday.
        val week = Schedule(id = 1, active = true, startMinute = 21 * 60, endMinute = 6 * 60 + 30, daysMask = 0x1F, weekendActive = true)
        assertTrue(BedtimeScheduler.isWithin(week, jan(13, 7, 0)))
        assertEquals(jan(13, 8, 0), week.unlockAt(jan(13, 7, 0)))
        // With no Sunday night, Monday morning is free.
        assertFalse(BedtimeScheduler.isWithin(week.copy(weekendActive = false), jan(13, 5, 0)))
    }

    @Test fun focusWindowEndsAtTheComingEnd() {
        val focus = FocusSchedule(scheduleEnabled = true, startMinute = 22 * 60, endMinute = 7 * 60 + 30, daysMask = 0x7F)
        assertEquals(jan(15, 7, 30), endOfFocusWindowMs(jan(15, 2, 0), focus))
        assertEquals(jan(16, 7, 30), endOfFocusWindowMs(jan(15, 23, 0), focus))
    }
}
