package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** View receipts for chat media the child opened. */
@JsonClass(generateAdapter = true)
data class ChatViewedBody(val receipts: List<ChatViewedReceipt>)
