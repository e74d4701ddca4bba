/*
 * Hides or shows the app's launcher icon by disabling or restoring the SetupActivity component,
 * without stopping the running app.
 */
package zw.co.localhost.tuckmein.admin

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import zw.co.localhost.tuckmein.ui.SetupActivity

/** Shows or hides the app's launcher entry. */
object LauncherIcon {
    fun setHidden(context: Context, hidden: Boolean) {
        // DEFAULT restores whatever the manifest declares instead of forcing the component
        // enabled.
        val state = if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, SetupActivity::class.java),
            state,
            PackageManager.DONT_KILL_APP,
        )
    }
}
