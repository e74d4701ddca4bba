package zw.co.localhost.tuckmein.quiz

    /**
     * A video's playback window in absolute milliseconds, filled in once the player has prepared;
     * until then (or for a clip of unknown length) it is not known and the whole video plays.
     */
    internal class Segment(var start: Long = 0L, var end: Long = 0L) {
        val known: Boolean get() = end > start
        val length: Long get() = end - start
    }
