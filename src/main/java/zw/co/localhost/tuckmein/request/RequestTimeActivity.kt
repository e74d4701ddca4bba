/*
 * Shows a request sheet and turns its submission into a time request, passed to the local control
 * plane and, when paired, also sent to the API. Closing the sheet just finishes the activity,
 * while submitting finishes it only after both steps and a toast.
 */
package zw.co.localhost.tuckmein.request

import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.TimeRequestBody
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme
import zw.co.localhost.tuckmein.util.Settings

class RequestTimeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TuckMeInTheme {
                // The submit reference receives the sheet's reason and minutes unchanged.
                RequestSheet(onClose = { finish() }, onSubmit = ::submit)
            }
        }
    }

    internal fun submit(reason: String, minutes: Int) {
        // Work runs in lifecycleScope, so it is cancelled if the activity is destroyed before
        // finishing.
        lifecycleScope.launch {
            // Record the request locally, then mirror it to the parent if paired;
            // a failed remote call is ignored.
            LocalControlPlane.submitTimeRequest(applicationContext, reason, minutes)
            if (Settings.isPaired(applicationContext)) {
                // The API call runs on the IO dispatcher, and the toast waits for it to return.
                withContext(Dispatchers.IO) {
                    runCatching {
                        Api.client(applicationContext).requestMoreTime(
                            TimeRequestBody(reason, minutes, System.currentTimeMillis())
                        )
                    }
                }
            }
            Toast.makeText(this@RequestTimeActivity, "Sent. Hang tight.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
