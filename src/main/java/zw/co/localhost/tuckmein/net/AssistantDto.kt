package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so absent keys parse; a blank or null field reads back as the
 * assistant's default.
 */
@JsonClass(generateAdapter = true)
data class AssistantDto(
    val name: String = "",
    val emoji: String? = null,
    val accentColor: String? = null,
    val avatarUrl: String? = null,
)
