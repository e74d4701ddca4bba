package zw.co.localhost.tuckmein.admin

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.TamperEventBody
import zw.co.localhost.tuckmein.util.Settings

/**
 * Fire-and-forget tamper reporter. Callers invoke [report] from receivers /
 * services; the work runs on an internal IO scope that does not depend on
 * the calling component. If the device isn't paired yet, the local log
 * entry is still written.
 */
object TamperReporter {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later reports still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun reportAdminRevoked(context: Context) = report(context, "device_admin_revoked")

    fun reportAccessibilityOff(context: Context) = report(context, "accessibility_disabled")

    fun reportForegroundServiceKilled(context: Context) = report(context, "foreground_killed")

    /** Generic anti-tamper event. */
    fun report(context: Context, kind: String) {
        scope.launch {
            // The event time is taken before the log and network work, so it marks when report was
            // called.
            val now = System.currentTimeMillis()
            runCatching { LocalControlPlane.logTamper(context, kind) }
            // The local log entry is written before this check, so it exists whether or not the
            // device is paired.
            if (!Settings.isPaired(context)) return@launch
            runCatching {
                Api.client(context).reportTamper(TamperEventBody(kind, now))
            }
            // Network errors are swallowed; the local log entry is already written.
        }
    }
}
