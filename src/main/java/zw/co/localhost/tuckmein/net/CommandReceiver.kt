/*
 * Receives Firebase data messages and hands any message carrying a "command" key to
 * CommandDispatcher, passing the full data map. On token refresh it re-registers the new token
 * together with the device identity. Both kinds of work run on a service-owned IO scope whose
 * SupervisorJob keeps one failing launch from cancelling the others.
 */
package zw.co.localhost.tuckmein.net

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.util.DeviceIdentity
import zw.co.localhost.tuckmein.util.Settings

class CommandReceiver : FirebaseMessagingService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Only the first 8 characters of the token are logged.
        Log.i(TAG, "FCM token refreshed (${token.take(8)}…)")
        scope.launch {
            // Registration failures are swallowed here, and nothing in this method retries them.
            runCatching {
                val api = Api.client(applicationContext)
                api.registerFcm(FcmTokenBody(token, DeviceIdentity.get(applicationContext)))
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.i(TAG, "FCM data: $data")
        val command = data["command"] ?: return

        // Dispatch is launched rather than awaited, so the reachable flag below is set before the
        // command has finished.
        scope.launch {
            CommandDispatcher.apply(applicationContext, command, data)
        }
        // A delivered FCM message means the backend is reachable.
        Settings.setBackendReachable(applicationContext, true)
    }

    companion object {
        private const val TAG = "CommandReceiver"
    }
}
