package zw.co.localhost.tuckmein.chat

import zw.co.localhost.tuckmein.net.ChatMediaDto

/** What the viewer is displaying. */
data class ChatViewing(
    val sessionId: Long,
    val messageId: Long,
    val media: ChatMediaDto,
    val viewOnce: Boolean,
)
