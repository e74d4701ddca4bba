package zw.co.localhost.tuckmein.admin

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.view.accessibility.AccessibilityManager
import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.service.AppMonitorService
import zw.co.localhost.tuckmein.usage.UsageTracker
import zw.co.localhost.tuckmein.util.Settings
import zw.co.localhost.tuckmein.vpn.BlocklistVpnService

/**
 * Self-check that re-checks every grant the app depends on and logs any
 * grant that is missing. Logging is debounced per kind so the tamper log
 * does not fill up with repeats.
 */
object TamperWatchdog {

    /** Don't re-log the same tamper kind more than once per 30 minutes. */
    private const val DEBOUNCE_MS = 30 * 60_000L

    suspend fun check(context: Context) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()

        // The VPN only counts as off when the content filter is switched on.
        val vpnExpected = Settings.contentFilterEnabled(appContext)
        // granted is true when the permission is present. vpn_off counts as granted while the
        // content filter is off.
        val checks = listOf(
            Check("accessibility_off", isAccessibilityEnabled(appContext)),
            Check("admin_revoked", PolicyManager.isAdminActive(appContext)),
            Check("overlay_revoked", LockOverlay.canDraw(appContext)),
            Check("usage_revoked", UsageTracker.hasUsageAccess(appContext)),
            Check("battery_optim_on", isIgnoringBatteryOptim(appContext)),
            Check("vpn_off", if (vpnExpected) BlocklistVpnService.isRunning(appContext) else true),
        )

        for (check in checks) {
            if (check.granted) {
                // Grant is back — reset the debounce so a future flip re-logs.
                Settings.setLastTamperLogMs(appContext, check.kind, 0L)
                continue
            }
            val last = Settings.lastTamperLogMs(appContext, check.kind)
            // A stored 0 (reset or never logged) always passes. Example: logged at T, checks at
            // T+10 min and T+29 min skip, and the check at T+30 min logs again.
            if (now - last < DEBOUNCE_MS) continue
            LocalControlPlane.logTamper(appContext, check.kind)
            // The stamp is written only after logTamper returns. If it throws, the exception ends
            // this pass, the remaining checks are not run, and the next pass retries.
            Settings.setLastTamperLogMs(appContext, check.kind, now)
        }
    }

    private data class Check(val kind: String, val granted: Boolean)

    private fun isAccessibilityEnabled(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // FEEDBACK_ALL_MASK lists enabled services of every feedback type.
        val enabled = am.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK
        )
        val self = ComponentName(context, AppMonitorService::class.java)
        return enabled.any {
            // A service id is the component's short form ("package/.service.AppMonitorService"),
            // so it is read back as a component and compared with this one.
            it.id?.let(ComponentName::unflattenFromString) == self
        }
    }

    private fun isIgnoringBatteryOptim(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }
}
