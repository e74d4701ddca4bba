/*
 * Moshi model of chat wallpaper; every field is optional and defaults to null.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatWallpaperDto(
    val preset: String? = null,
    val mediaId: Long? = null,
    val url: String? = null
)
