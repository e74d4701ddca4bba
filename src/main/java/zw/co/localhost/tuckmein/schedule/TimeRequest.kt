package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A request for extra minutes, pending until it is resolved as approved
 * or denied.
 */
@Entity(tableName = "time_request")
data class TimeRequest(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val reason: String,
    val requestedAt: Long,
    val minutesRequested: Int,
    val status: String = STATUS_PENDING,
    val resolvedAt: Long? = null,
) {
    /**
     * These strings must match the literal 'pending' in TimeRequestDao.observePending.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_APPROVED = "approved"
        const val STATUS_DENIED = "denied"
    }
}
