package zw.co.localhost.tuckmein.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Media attached to a quiz question, with its fetch [state] and the number
 * of fetch [tries] so far.
 */
@Entity(tableName = "quiz_media")
data class QuizMediaEntity(
    @PrimaryKey val mediaId: Long,
    val type: String,
    val url: String,
    val state: String = STATE_PENDING,
    val tries: Int = 0,
) {
    /**
     * State is stored as these exact strings, so any query on state must compare against the same
     * text.
     */
    companion object {
        const val STATE_PENDING = "pending"
        const val STATE_READY = "ready"
        const val STATE_FAILED = "failed"
        const val STATE_CONSUMED = "consumed"
    }
}
