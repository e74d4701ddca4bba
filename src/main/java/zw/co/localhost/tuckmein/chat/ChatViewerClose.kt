package zw.co.localhost.tuckmein.chat

/**
 * Function object, so closeViewer can be passed wherever a () -> Unit is expected.
 */
private class ChatViewerClose(private val receiver: ChatActivity) : () -> Unit {
    override fun invoke() {
        receiver.closeViewer()
    }
}
