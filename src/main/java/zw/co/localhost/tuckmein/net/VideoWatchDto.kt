package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** How one quiz video was watched. Built positionally, so the order is part of the contract. */
@JsonClass(generateAdapter = true)
data class VideoWatchDto(
    val mediaId: Long,
    val durationMs: Long,
    val watchedMs: Long,
    val completed: Boolean,
    val exits: Int,
)
