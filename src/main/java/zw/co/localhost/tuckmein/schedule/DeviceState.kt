package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device_state")
data class DeviceState(
    @PrimaryKey val id: Long = SINGLETON_ID,
    // Epoch millis until which the device stays locked.
    val lockUntil: Long = 0L,
    // Epoch millis until which an unlock credit applies.
    val unlockUntil: Long = 0L,
    // Custom text shown instead of the default overlay body during an active session.
    val customMessage: String? = null,
    // Epoch millis until which focus mode stays committed.
    val focusCommittedUntil: Long = 0L,
    // Hash of the tamper PIN. Empty = no PIN set yet.
    val tamperPinHash: String = "",
) {
    companion object {
        /**
         * Must stay 1: the DeviceStateDao queries hard-code id = 1, so a row under any other id is
         * never read back.
         */
        const val SINGLETON_ID = 1L
        /**
         * All timestamps are 0, which is always in the past, so nothing is locked or committed.
         */
        val EMPTY = DeviceState()
    }
}
