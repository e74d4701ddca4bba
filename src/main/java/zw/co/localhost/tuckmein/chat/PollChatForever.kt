/*
 * Polls the chat controller, then waits POLL_MS, and repeats until the calling coroutine is
 * cancelled.
 */
package zw.co.localhost.tuckmein.chat

import kotlinx.coroutines.delay

internal suspend fun pollChatForever(activity: ChatActivity) {
    while (true) {
        ChatController.poll(activity.applicationContext)
        delay(ChatActivity.POLL_MS)
    }
}
