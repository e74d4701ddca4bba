/*
 * Moshi-generated JSON model of a chat persona; every field is optional, and a missing name
 * decodes as empty.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatPersonaDto(
    val id: Long? = null,
    val name: String = "",
    val tagline: String? = null,
    val avatarUrl: String? = null,
    val avatarEmoji: String? = null,
    val accentColor: String? = null
)
