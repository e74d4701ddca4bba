/*
 * Shows a Compose form where the user types an enrolment code and submits it through Api. Three
 * pieces of remembered state drive the screen: the code, a busy flag that disables the button
 * while a request runs, and an error status line. Submission runs the enroll call on the IO
 * dispatcher inside a coroutine tied to the composition. On success the returned school and cohort
 * are saved via Settings, announced in a toast, and the activity finishes through onClose. On
 * failure the error message is shown under the button.
 */
package zw.co.localhost.tuckmein.enroll

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.EnrollBody
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme
import zw.co.localhost.tuckmein.util.Settings

/** Enrols the device with a school's code. Nothing in the app opens it: it is started by intent. */
class EnrollActivity : ComponentActivity() {
    /**
     * Hosts the screen in the app theme and passes finish() as its close callback, so a successful
     * enrolment ends this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TuckMeInTheme { EnrollScreen(onClose = { finish() }) } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EnrollScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These use plain remember, so the typed code, busy flag and error survive recomposition but
    // reset if the activity is recreated, for example on rotation.
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { TopAppBar(title = { Text("Enrol") }) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Type the 8-character enrolment code your school issued.", style = MaterialTheme.typography.bodyMedium)
            // Each edit is cut to 10 characters and then uppercased, so typing "ab12cd34xyz"
            // stores "AB12CD34XY". The button below unlocks at 6 characters.
            OutlinedTextField(
                value = code, onValueChange = { code = it.take(10).uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Enrolment code") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true
            )
            Button(
                onClick = {
                    busy = true; status = null
                    scope.launch {
                        // runCatching turns any throwable from the request into a Result, so a
                        // network error reaches onFailure instead of escaping the coroutine.
                        val r = runCatching {
                            withContext(Dispatchers.IO) {
                                Api.client(context).enroll(EnrollBody(code.trim()))
                            }
                        }
                        // Cleared before either branch so the button is enabled again after a
                        // failure as well as after a success.
                        busy = false
                        r.onSuccess { resp ->
                            Settings.setSchoolCohort(context, "${resp.school} · ${resp.cohort}")
                            Toast.makeText(context, "Enrolled in ${resp.school} · ${resp.cohort}", Toast.LENGTH_LONG).show()
                            onClose()
                        }
                        // Falls back to a fixed text when the exception has no message. The text
                        // then appears in error colour below the button.
                        r.onFailure { e -> status = e.message ?: "Enrolment failed" }
                    }
                },
                enabled = !busy && code.length >= 6,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "Enrolling…" else "Submit") }
            status?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Shows the school and cohort string saved by an earlier successful enrolment, when
            // Settings returns one.
            Settings.getSchoolCohort(context)?.let {
                Spacer(Modifier.height(8.dp))
                Text("Currently enrolled: $it", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
