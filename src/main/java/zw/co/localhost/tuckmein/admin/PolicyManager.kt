package zw.co.localhost.tuckmein.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Device-admin access: locking the screen, and asking the user to activate [AdminReceiver].
 */
object PolicyManager {
    private const val TAG = "PolicyManager"

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin(context: Context) = ComponentName(context, AdminReceiver::class.java)

    fun isAdminActive(context: Context): Boolean = dpm(context).isAdminActive(admin(context))

    /** Turns the screen off and locks it; does nothing while the admin is not active. */
    fun lockNow(context: Context) {
        if (!isAdminActive(context)) return
        try {
            dpm(context).lockNow()
        } catch (e: SecurityException) {
            Log.w(TAG, "lockNow denied: $e")
        }
    }

    /** The system screen that activates the admin, showing [explanation]. */
    fun requestAdminIntent(context: Context, explanation: String): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(context))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation)
}
