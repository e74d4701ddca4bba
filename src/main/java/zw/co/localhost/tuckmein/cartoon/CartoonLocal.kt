/*
 * Describes one cartoon queue entry as an immutable data class, so changes to its state, download
 * or playback progress are made by copying it; the state field takes one of the string constants
 * in the companion object.
 */
package zw.co.localhost.tuckmein.cartoon

/**
 * A queue entry: the cartoon's fields plus the local playback state —
 * scheduling, download, watching, and duration/progress.
 */
data class CartoonLocal(
    val id: Long,
    val title: String,
    val forced: Boolean,
    val trigger: String,
    val runAtMs: Long?,
    val url: String?,
    val sizeBytes: Long?,
    val contentType: String?,
    /** STATE_... constants below; "scheduled" by default. */
    val state: String = STATE_SCHEDULED,
    /** Whether this entry has been enqueued. */
    val enqueued: Boolean = false,
    /** Video uri once downloaded. */
    val uri: String? = null,
    /** Whether the video was saved to the gallery, if known. */
    val savedToGallery: Boolean? = null,
    val autoOpened: Boolean = false,
    // Playback metrics:
    val durationMs: Long = 0,
    val watchedMs: Long = 0,
    val exits: Int = 0,
    val completed: Boolean = false,
    /** States already reported. */
    val reported: List<String> = emptyList(),
) {
    /**
     * States are plain const strings rather than an enum, so the constructor accepts any state
     * text, including a value not in this list.
     */
    companion object {
        const val STATE_SCHEDULED = "scheduled"
        const val STATE_DOWNLOADING = "downloading"
        const val STATE_WAITING_WIFI = "waiting_wifi"
        const val STATE_READY = "ready"
        const val STATE_PLAYING = "playing"
        const val STATE_WATCHED = "watched" // Success
        const val STATE_DECLINED = "declined" // Fail
        const val STATE_FAILED = "failed"
        const val STATE_REMOVED = "removed"
    }
}
