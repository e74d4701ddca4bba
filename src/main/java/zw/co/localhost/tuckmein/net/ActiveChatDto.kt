package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** The chat session the parent has open for this device. */
@JsonClass(generateAdapter = true)
data class ActiveChatDto(val sessionId: Long, val mandatory: Boolean = false)
