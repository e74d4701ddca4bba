package zw.co.localhost.tuckmein.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** The app's device admin; turning it off is reported as tampering. */
class AdminReceiver : DeviceAdminReceiver() {
    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        TamperReporter.reportAdminRevoked(context)
    }
}
