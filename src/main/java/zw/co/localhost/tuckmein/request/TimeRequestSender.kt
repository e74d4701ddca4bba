/*
 * Records a request for more minutes and relays it off the calling thread. LocalControlPlane
 * stores it first, and Api also sends it when Settings reports the device as paired. A toast is
 * then posted to the main thread, whether or not the relay succeeded.
 */
package zw.co.localhost.tuckmein.request

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.TimeRequestBody
import zw.co.localhost.tuckmein.util.Settings

object TimeRequestSender {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later sends can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The toast has to be shown on the main looper, because the coroutine runs on IO threads.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Keeps only the application context, so the launched work holds no reference to an Activity.
     */
    fun send(context: Context, reason: String, minutes: Int) {
        val appCtx = context.applicationContext
        scope.launch {
            // Always record the request locally first.
            LocalControlPlane.submitTimeRequest(appCtx, reason, minutes)
            // Best-effort cloud relay, only attempted when paired; failures
            // are ignored because the local request is already recorded.
            if (Settings.isPaired(appCtx)) {
                runCatching {
                    withContext(Dispatchers.IO) {
                        Api.client(appCtx).requestMoreTime(
                            TimeRequestBody(reason = reason, minutes = minutes, nonce = System.currentTimeMillis()),
                        )
                    }
                }
            }
            // This runs after the relay has finished or failed, so the toast does not confirm
            // cloud delivery.
            ui.post { Toast.makeText(appCtx, "Sent. Hang tight.", Toast.LENGTH_SHORT).show() }
        }
    }
}
