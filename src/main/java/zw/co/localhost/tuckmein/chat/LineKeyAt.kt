package zw.co.localhost.tuckmein.chat

/**
 * Maps a list index to the key of the line at that index.
 */
private class LineKeyAt(
    private val key: (ChatController.Line) -> String,
    private val items: List<ChatController.Line>,
) : Function1<Int, String> {
    /**
     * The index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): String = key(items[index])
}
