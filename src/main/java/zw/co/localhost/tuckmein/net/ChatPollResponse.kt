/*
 * Moshi model of a poll reply; absent messages decode to an empty list.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatPollResponse(
    val session: ChatSessionDto? = null,
    val messages: List<ChatMessageDto> = emptyList()
)
