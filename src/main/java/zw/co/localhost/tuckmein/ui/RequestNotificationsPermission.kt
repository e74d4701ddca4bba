package zw.co.localhost.tuckmein.ui

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Asks for POST_NOTIFICATIONS; below Android 13 it does nothing, so no result callback runs.
 */
internal class RequestNotificationsPermission(
    private val notificationsLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
