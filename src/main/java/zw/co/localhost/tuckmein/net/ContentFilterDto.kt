/*
 * JSON shape, read and written through a Moshi-generated adapter, for filter settings: an enable
 * flag, three category block flags and an upstream DNS string.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContentFilterDto(
    val enabled: Boolean,
    val blockAdult: Boolean,
    val blockGambling: Boolean,
    val blockSocial: Boolean,
    val upstreamDns: String,
)
