/*
 * Callable object that asks the activity to close its viewer, for use as a plain callback.
 */
package zw.co.localhost.tuckmein.chat

private class ChatViewerClose(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        activity.closeViewer()
    }
}
