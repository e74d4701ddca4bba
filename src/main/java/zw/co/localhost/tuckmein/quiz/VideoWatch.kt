/*
 * Holds one media item's playback figures and copies them, in declared order, into a
 * VideoWatchDto.
 */
package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.net.VideoWatchDto

data class VideoWatch(
    val mediaId: Long,
    val durationMs: Long,
    val watchedMs: Long,
    val completed: Boolean,
    val exits: Int,
) {
    fun toDto() = VideoWatchDto(mediaId, durationMs, watchedMs, completed, exits)
}
