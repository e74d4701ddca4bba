package zw.co.localhost.tuckmein.pair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The pairing card: the code tiles, the status line, a spinner while a request is running,
 * and Copy / Retry.
 */
@Composable
fun PairingCard(pairingActivity: PairingActivity, uiState: State<PairingActivity.State>) {
    val state = uiState.value
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Pairing code", style = MaterialTheme.typography.titleLarge)
        pairingActivity.CodeBlock(state.code, state.paired)
        if (state.loading) CircularProgressIndicator()
        Text(
            text = state.status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { pairingActivity.copyCode(state.code) }) { Text("Copy") }
            Button(onClick = { pairingActivity.fetchCode() }, enabled = !state.loading) { Text("Retry") }
        }
    }
}

/** One digit centred in its tile; placeholders are drawn in the muted outline colour. */
@Composable
fun DigitTileText(c: Char, placeholder: Boolean) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = c.toString(),
            color = if (placeholder) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
