/*
 * Holds a window's start and end as minutes of the day.
 */
package zw.co.localhost.tuckmein.schedule

data class BedtimeWindow(val startMinute: Int, val endMinute: Int)
