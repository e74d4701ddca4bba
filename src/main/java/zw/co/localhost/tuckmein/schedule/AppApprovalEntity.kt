/*
 * Room entity holding one approval status string per package, with the two status values kept as
 * companion constants.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-package approval status.
 *
 * Values: [STATUS_PENDING] / [STATUS_BLOCKED].
 */
@Entity(tableName = "app_approvals")
data class AppApprovalEntity(
    @PrimaryKey val packageName: String,
    val status: String,
) {
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_BLOCKED = "blocked"
    }
}
