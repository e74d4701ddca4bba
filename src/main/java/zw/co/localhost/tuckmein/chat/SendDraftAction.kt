/*
 * Acts as the send callback, handing a snapshot of the draft to a coroutine in the given scope.
 */
package zw.co.localhost.tuckmein.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// clears the composer and fires the send to ChatController.
internal class SendDraftAction(
    private val scope: CoroutineScope,
    private val draft: androidx.compose.runtime.MutableState<String>,
    private val activity: ChatActivity,
) : () -> Unit {
    override fun invoke() {
        // Take the snapshot before clearing, or the coroutine would see the emptied draft.
        val s = draft.value
        draft.value = ""
        scope.launch { ChatController.send(activity.applicationContext, s) }
    }
}
