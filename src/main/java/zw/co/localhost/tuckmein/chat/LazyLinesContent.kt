/*
 * Builds the lazy list's item block, drawing each chat line as a bubble through the activity with
 * the shared powder and warm values.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.foundation.lazy.items
import zw.co.localhost.tuckmein.ui.rainbow.PowderSystem

// the keyed item block for the lines list.
internal class LazyLinesContent(
    private val lines: androidx.compose.runtime.State<List<ChatController.Line>>,
    private val activity: ChatActivity,
    private val powder: PowderSystem,
    private val warm: Boolean,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        // Keys from ChatLineKey let each item keep its identity when lines shift.
        lazyColumn.items(
            items = lines.value,
            key = ChatLineKey,
        ) { line ->
            activity.Bubble(line, powder, warm)
        }
    }
}
