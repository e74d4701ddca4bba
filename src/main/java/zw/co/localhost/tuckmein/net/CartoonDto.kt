/*
 * Describes one cartoon decoded from JSON by Moshi, where only id must be present.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/**
 * Missing keys take the declared defaults, so an absent trigger reads "now".
 */
@JsonClass(generateAdapter = true)
data class CartoonDto(
    val id: Long,
    val title: String = "",
    val forced: Boolean = false,
    val trigger: String = "now",
    val runAt: String? = null,
    val url: String? = null,
    val sizeBytes: Long? = null,
    val contentType: String? = null,
    val expiresAt: String? = null,
)
