/*
 * Collects a request for more time as a full-screen form and hands it to the caller through
 * onSubmit or onClose. The lock overlay is suppressed under the key "request" for as long as the
 * sheet stays composed. Reason and minutes live only in this composable's remembered state.
 */
package zw.co.localhost.tuckmein.request

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import zw.co.localhost.tuckmein.lock.LockOverlay

/** Minutes the child can ask for. */
private val MINUTE_CHOICES = listOf(15, 30, 60)

/**
 * Asks the parent for more time: a reason, a number of minutes, Send and Cancel. Send stays
 * disabled while the reason is blank. While the sheet is on screen the lock overlay stands
 * aside, since the sheet is opened from it.
 */
@Composable
fun RequestSheet(onClose: () -> Unit, onSubmit: (reason: String, minutes: Int) -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so suppression happens once on entry and the matching release runs when the
    // sheet leaves composition, whether by Cancel, Send or the parent removing it. Both calls must
    // use the same key.
    DisposableEffect(Unit) {
        LockOverlay.suppressFor(context, "request")
        onDispose { LockOverlay.releaseFor("request") }
    }
    // Remembered state survives recomposition but starts fresh each time the sheet is shown: an
    // empty reason and 15 minutes.
    var reason by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf(MINUTE_CHOICES.first()) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Ask for more time", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("Why do you need more time?") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips behave as a single choice, since minutes only ever takes a value from
                // the list, so exactly one chip is selected.
                for (m in MINUTE_CHOICES) {
                    FilterChip(selected = minutes == m, onClick = { minutes = m }, label = { Text("$m min") })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onClose) { Text("Cancel") }
                // A non-blank reason always trims to a non-empty string, so "  late  " is sent as
                // "late".
                Button(onClick = { onSubmit(reason.trim(), minutes) }, enabled = reason.isNotBlank()) { Text("Send") }
            }
        }
    }
}
