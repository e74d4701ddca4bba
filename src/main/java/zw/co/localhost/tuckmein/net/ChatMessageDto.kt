/*
 * Describes one chat message decoded from JSON, optionally nesting a ChatPersonaDto and a
 * ChatMediaDto.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/**
 * Only id and sender are required, so a message without mediaState reads "none" and one without
 * createdAtMs reads 0.
 */
@JsonClass(generateAdapter = true)
data class ChatMessageDto(
    val id: Long,
    val sender: String,
    val senderName: String? = null,
    val body: String = "",
    val createdAt: String? = null,
    val createdAtMs: Long = 0L,
    val readAt: String? = null,
    val persona: ChatPersonaDto? = null,
    val media: ChatMediaDto? = null,
    val viewOnce: Boolean = false,
    val viewedAt: String? = null,
    val mediaState: String = "none",
)
