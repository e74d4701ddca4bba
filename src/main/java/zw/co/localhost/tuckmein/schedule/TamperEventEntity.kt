/*
 * Records one tamper event as a kind and a time, with a generated id.
 */
package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tamper_event")
data class TamperEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val at: Long,
)
