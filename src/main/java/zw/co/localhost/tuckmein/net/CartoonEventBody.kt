package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** Cartoon event body. */
@JsonClass(generateAdapter = true)
data class CartoonEventBody(
    val state: String,
    val response: String? = null,
    val savedToGallery: Boolean? = null,
    val durationMs: Long? = null,
    val watchedMs: Long? = null,
    val completed: Boolean? = null,
    val exits: Int? = null,
    val error: String? = null,
)
