/*
 * Moshi model of a chat session, nesting persona and wallpaper models.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatSessionDto(
    val id: Long,
    val deviceId: String? = null,
    val mandatory: Boolean = false,
    val status: String = "open",
    val openedAt: String? = null,
    val closedAt: String? = null,
    val closedBy: String? = null,
    val unreadCount: Int = 0,
    val persona: ChatPersonaDto? = null,
    val wallpaper: ChatWallpaperDto? = null,
    val urgency: String = "normal"
)
