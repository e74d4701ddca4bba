package zw.co.localhost.tuckmein.vpn

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import zw.co.localhost.tuckmein.R
import zw.co.localhost.tuckmein.service.EnforcementService
import zw.co.localhost.tuckmein.ui.SetupActivity
import zw.co.localhost.tuckmein.util.Settings

/**
 * VPN service that points the device's DNS at a filtering upstream resolver,
 * routing only that resolver's address through the TUN interface.
 */
class BlocklistVpnService : VpnService() {

    private var iface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first on every start, including STOP, so the notification is posted before any
        // early return.
        startForegroundCompat()
        if (intent?.action == ACTION_STOP) {
            teardown(); stopSelf(); return START_NOT_STICKY
        }
        // Precedence is intent extra, then the saved setting, then DEFAULT_UPSTREAM, so a sticky
        // restart with a null intent reuses the saved value.
        val upstream = intent?.getStringExtra(EXTRA_UPSTREAM_DNS)
            ?: Settings.contentFilterUpstream(applicationContext)
            ?: DEFAULT_UPSTREAM
        bringUp(upstream)
        // No tunnel (setup failed or no consent): stop rather than claim to filter.
        if (iface == null) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onRevoke() {
        // User yanked VPN consent from Settings; act as if STOP arrived.
        teardown()
        super.onRevoke()
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    private fun bringUp(upstream: String) {
        // Closes any previous interface first, so repeated starts replace the TUN descriptor
        // rather than stacking them.
        teardown()
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(TUN_LOCAL_ADDR, 32)
            .addDnsServer(upstream)
            // Only route the upstream /32; everything else bypasses us.
            .addRoute(upstream, 32)
        // Keeps this app's own traffic out of the VPN; a failure here is ignored and the tunnel
        // still comes up.
        try { builder.addDisallowedApplication(packageName) } catch (_: Throwable) { /* best-effort */ }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Don't let this VPN masquerade as a metered/fee-bearing link.
            builder.setMetered(false)
        }

        try {
            // establish() returns null when VPN consent is missing, which leaves iface null
            // without throwing.
            iface = builder.establish()
            Log.i(TAG, "VPN up; DNS upstream=$upstream")
        } catch (t: Throwable) {
            Log.w(TAG, "VPN establish failed: $t")
        }
    }

    private fun teardown() {
        // close() failures are swallowed so onRevoke, onDestroy and bringUp can all call this
        // safely.
        runCatching { iface?.close() }
        iface = null
    }

    private fun startForegroundCompat() {
        EnforcementService.ensureChannel(this)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, SetupActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, "tuckmein.enforcement")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Keeping the web safe | NORTHWIND HOME")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Android 14 and later require a foreground service type; this uses specialUse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    companion object {
        private const val TAG = "BlocklistVpn"
        private const val NOTIF_ID = 49375
        const val ACTION_STOP = "zw.co.localhost.tuckmein.vpn.STOP"
        const val EXTRA_UPSTREAM_DNS = "upstream"

        // Private address assigned to the TUN interface.
        private const val TUN_LOCAL_ADDR = "10.111.222.1"
        const val DEFAULT_UPSTREAM = "1.1.1.3"

        /** True when this service is listed among the running services. */
        @Suppress("DEPRECATION")
        fun isRunning(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only the first 50 running services are checked.
            return am.getRunningServices(50).any {
                it.service.className == BlocklistVpnService::class.java.name
            }
        }
    }
}
