package zw.co.localhost.tuckmein.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Whether notifications may be posted; below Android 13 no runtime permission is needed. */
internal class NotificationsAllowedCheck(private val context: Context) : () -> Boolean {
    /**
     * On API 33 and up this is true only when POST_NOTIFICATIONS is granted; below that it is
     * always true.
     */
    override fun invoke(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
