/*
 * Describes a chat media attachment decoded by Moshi, where only mediaId is required.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatMediaDto(
    val mediaId: Long,
    val type: String = "image",
    val url: String = "",
)
