/*
 * Mutable per-video watch state that VideoTracker fills, bumps on exits, and copies into
 * VideoWatch snapshots.
 */
package zw.co.localhost.tuckmein.quiz

    /**
     * Per-video watch record.
     */
    class VideoRec(val mediaId: Long) {
        var durationMs: Long = 0L
        var watchedMs: Long = 0L
        var lastPosMs: Long = 0L
        var completed: Boolean = false
        /**
         * Incremented by VideoTracker.onExit only while the video is neither completed nor
         * unavailable.
         */
        var exits: Int = 0
        var unavailable: Boolean = false
    }
