package zw.co.localhost.tuckmein.quiz

/**
 * The optional media attached to a quiz step. [type] is the media kind
 * (defaults to "image"); [url] and [mediaId] identify the media. The optional
 * fields are the per-slot playback config.
 */
data class QuizMediaRef(
    val mediaId: Long,
    val type: String = "image",
    val url: String? = null,
    val trimStartMs: Long? = null,
    val trimEndMs: Long? = null,
    /** 0..100. Starting volume. */
    val volume: Int? = null,
    val muted: Boolean = false,
    val viewOnce: Boolean = false,
) {
    /** Playback window within [durationMs]; the whole clip when untrimmed or the trim is under 500 ms. */
    fun segment(durationMs: Long): Pair<Long, Long> {
        // Unknown duration gives an empty window.
        if (durationMs <= 0) return 0L to 0L
        val s = (trimStartMs ?: 0L).coerceIn(0L, durationMs)
        // End never precedes start, so a reversed trim collapses to zero length and plays the
        // whole clip.
        val e = (trimEndMs ?: durationMs).coerceIn(s, durationMs)
        // E.g. trim 1000..1300 of 10000 ms is too short and plays 0..10000.
        return if (e - s < 500) 0L to durationMs else s to e
    }

    /** Initial A/V gain from the authored defaults, honouring the mute flag. */
    val initialGain: Float
        get() = if (muted) 0f else (volume ?: DEFAULT_VOLUME).coerceIn(0, 100) / 100f

    companion object {
        const val DEFAULT_VOLUME = 30
    }
}
