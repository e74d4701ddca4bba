package zw.co.localhost.tuckmein.schedule

import java.util.Calendar

/**
 * Closes and forgets the database ScheduleStore caches for the whole JVM, so the next
 * ScheduleStore.get opens a fresh one in this test's own data directory.
 */
fun resetScheduleStore() {
    val field = ScheduleStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as ScheduleStore?)?.close()
    field.set(null, null)
}

/** A daily bedtime from 30 minutes before now until 30 minutes after. */
fun bedtimeAroundNow(): Schedule {
    val cal = Calendar.getInstance()
    val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    return Schedule(id = 1, active = true, startMinute = (minute + 1410) % 1440, endMinute = (minute + 30) % 1440, daysMask = 0x7F)
}
