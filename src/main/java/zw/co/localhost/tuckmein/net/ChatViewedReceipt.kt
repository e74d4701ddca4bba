package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** One opened chat message; a view-once one is spent on the backend once this arrives. */
@JsonClass(generateAdapter = true)
data class ChatViewedReceipt(
    val sessionId: Long,
    val messageId: Long,
    val mediaId: Long?,
    val viewOnce: Boolean,
)
