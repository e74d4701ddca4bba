/*
 * Runs first-run pairing for this device. onCreate sets the Compose content and launches two
 * coroutines on lifecycleScope: a one-off code request and a status poll. Both write to the one
 * state flow, which PairingScreen collects to redraw the card. Whichever path first sees the
 * device paired calls onPaired, which saves the flag, schedules periodic sync and closes the
 * activity. If the code request fails, the screen falls back to the code cached in Settings.
 */
package zw.co.localhost.tuckmein.pair

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import zw.co.localhost.tuckmein.net.SyncWorker
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme
import zw.co.localhost.tuckmein.util.Settings

/**
 * First-run pairing. The kid device requests a pairing code, shows it prominently,
 * then polls until the parent app enters the code, at which point it starts syncing
 * and finishes.
 */
class PairingActivity : ComponentActivity() {

    /**
     * Holds all UI state. Every write goes through update, which replaces the value atomically, so
     * the request and poll coroutines cannot overwrite each other's fields.
     */
    private val state = MutableStateFlow(State())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {

            TuckMeInTheme {
                Surface(modifier = Modifier.fillMaxSize()) {PairingScreen() }
            }
        }
        // The two calls run side by side and are cancelled with lifecycleScope when the activity
        // is destroyed. The poll's first status request is sent only after its 3 second delay.
        fetchCode()
        startPolling()

    }


    /** Request (or reuse) the device's pairing code and update UI state. */
    fun fetchCode() {
        // Shows loading and clears the old status before the request, so a retry does not keep
        // showing a stale error.
        state.update { it.copy(loading = true, status = "") }
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher. Its Result is handled back in the
            // lifecycleScope context, where state is updated.
            withContext(Dispatchers.IO) { requestPairing(this@PairingActivity) }
                .onSuccess { resp ->
                    state.update {
                        // A null code becomes the six middle-dot placeholder, which CodeBlock and
                        // copyCode treat as not a real code.
                        it.copy(
                            loading = false,
                            code = resp.pairingCode ?: "······",
                            status = if (resp.paired)
                                "Paired and syncing…"
                            else
                                "Waiting for the parent app to enter this code…",
                            paired = resp.paired
                        )
                    }
                    // Cached after every successful request, including a null code, so the failure
                    // path below reflects the latest response.
                    Settings.setCachedPairingCode(
                        applicationContext,
                        resp.pairingCode
                    )
                    // A response that already reports paired ends pairing at once, without waiting
                    // for the poll.
                    if (resp.paired) onPaired()
                }.onFailure {
                   // Shows the last cached code, for example one saved on an earlier launch, or
                   // the placeholder if none was cached. The paired flag is left unchanged.
                   state.update {
                       it.copy(
                           loading = false,
                           code = Settings.cachedPairingCode(applicationContext) ?: "······",
                           status = "Backend unreachable. Is the dev server running?"
                       )
                   }
                }
        }
    }


    /**
     * Poll pairing status until the parent app pairs this device, then lock in and sync.
     * Stops once paired or when the screen is destroyed.
     */
    private fun startPolling() {
        lifecycleScope.launch {
            // isActive turns false once lifecycleScope is cancelled on destroy, which ends the
            // loop.
            while (isActive) {
                // Already paired: stop polling.
                if (Settings.isPaired(applicationContext)) break
                // Sets the poll interval. A failed status request gives null through getOrNull,
                // and the loop simply tries again next round.
                delay(3_000)
                val status = withContext(Dispatchers.IO) { requestStatus(this@PairingActivity) }.getOrNull()
                // A null status from a failed request counts as not paired.
                if (status?.paired == true) {
                    onPaired()
                    break
                }
            }
        }
    }

    /**
     * The flag is saved first, so any later poll round sees isPaired and stops. The state update
     * just before finish is visible only if a frame is drawn before the activity closes.
     */
    private fun onPaired() {
        Settings.setPaired(applicationContext, true)
        SyncWorker.enqueuePeriodic(applicationContext)
        state.update { it.copy(paired = true, status = "Paired. Syncing schedule…") }
        finish()
    }

    @Composable
    fun PairingScreen() {
        // This local shadows the field. Collecting the flow makes every update trigger
        // recomposition.
        val state = state.asStateFlow().collectAsState()
        Scaffold { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                MaterialTheme.colorScheme.primary,
                                MaterialTheme.colorScheme.primaryContainer
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier
                        .padding(28.dp)
                        .fillMaxWidth(),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = MaterialTheme.colorScheme.surface
                ) {
                  // Passes the State holder itself, not its value, so reads of it inside the card
                  // follow later updates.
                  PairingCard(pairingActivity = this@PairingActivity,uiState = state)

                }
            }
        }
    }



                /** Copy the pairing code to the clipboard. */
                fun copyCode(code: String) {
                    if (code.contains('·')) return   // placeholder, not a real code
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The first argument is the clip's user-visible label, not the copied text.
                    cm.setPrimaryClip(ClipData.newPlainText("Tuck Me In code", code))
                    Toast.makeText(this, "Code copied", Toast.LENGTH_SHORT).show()
                }

    /** One tile per digit; the 3-3 split gives the readable, no-wrap cluster look. */
    @Composable
    fun CodeBlock(code: String, paired: Boolean) {
        // A code counts as complete only if it has no dots and at least six characters. For
        // example, "12345" is incomplete, so all six tiles, including the real digits, are drawn
        // as placeholders.
        val pairingCodeComplete = !code.contains('·') && code.length >= 6
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // padEnd and take always give exactly six tiles: "1234" becomes "1234··" and "1234567"
            // becomes "123456". The extra start padding on index 3 makes the 3-3 split.
            code.padEnd(6, '·').take(6).forEachIndexed { i, c ->
                DigitTile(
                    c = c, placeholder = !pairingCodeComplete || c == '·', paired = paired, modifier = Modifier
                        .weight(1f)
                        //gap between blocks
                        .padding(start = if (i == 3) 6.dp else 0.dp)

                )
            }
        }
    }

    @Composable
    private fun DigitTile(c: Char, placeholder: Boolean, paired: Boolean, modifier: Modifier = Modifier) {
        val accent = MaterialTheme.colorScheme.primary
        // Paired is checked first, so a paired device's tiles get the tertiary border even when
        // they are placeholders.
        val border = when {
            paired -> BorderStroke(1.5.dp, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f))
            placeholder -> BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            else -> BorderStroke(1.5.dp, accent.copy(alpha = 0.55f))
        }
        // The width comes from the row weight, and the aspect ratio makes the height follow it.
        Surface(
            modifier = modifier.aspectRatio(0.78f),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = border
        ) {
           DigitTileText(c , placeholder)
        }
    }

    /**
     * The defaults show the placeholder code and "Loading…" until the first response arrives.
     */
    data class State(
        val code : String = "······" ,
        val status : String = "Loading…" ,
        val loading : Boolean = false  ,
        val paired : Boolean = false,
        val server : String = "https://backend.example/",
    )

}
