package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.mutableStateMapOf

    /**
     * Per-video records for a quiz node, the satisfaction gate (observable state), and the
     * exit counts.
     */
    class VideoTracker {
        /**
         * Insertion order keeps snapshot() in the node's video order.
         */
        private val recs = LinkedHashMap<Long, VideoRec>()
        /**
         * A Compose state map, so UI reading allSatisfied() recomposes when a video is marked.
         */
        private val satisfied = mutableStateMapOf<Long, Boolean>()

        fun rec(id: Long): VideoRec = recs.getOrPut(id) { VideoRec(id) }

        /** (Re)build records + gate for a node. */
        fun reset(node: QuizNode, unavailable: (Long) -> Boolean) {
            recs.clear(); satisfied.clear()
            node.videos.forEach { ref ->
                val r = rec(ref.mediaId); r.unavailable = unavailable(ref.mediaId)
                // Satisfied at once when full watching isn't required or the video can't play, so
                // the gate never waits on it.
                satisfied[ref.mediaId] = !node.requireFullWatch || r.unavailable
            }
        }

        fun markSatisfied(id: Long) { satisfied[id] = true }
        /**
         * True for a node with no videos.
         */
        fun allSatisfied(): Boolean = satisfied.values.all { it }

        /** Counts an exit for every video that is neither completed nor unavailable. */
        fun onExit() { recs.values.forEach { if (!it.completed && !it.unavailable) it.exits++ } }

        fun snapshot(): List<VideoWatch> =
            recs.values.map { VideoWatch(it.mediaId, it.durationMs, it.watchedMs, it.completed, it.exits) }
    }
