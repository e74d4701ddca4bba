package zw.co.localhost.tuckmein.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import zw.co.localhost.tuckmein.usage.UsageTracker
import zw.co.localhost.tuckmein.util.Settings

/** Whether the app may draw over other apps. */
internal fun isOverlayGranted(ctx: Context): Boolean = android.provider.Settings.canDrawOverlays(ctx)

/** Whether usage access has been granted. */
internal fun isUsageAccessGranted(ctx: Context): Boolean = UsageTracker.hasUsageAccess(ctx)

/** Whether the app may change Do Not Disturb and ringer modes. */
internal fun isDndAccessGranted(ctx: Context): Boolean =
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted

/** Fine location, and on Android 10 (Q) and later also background location. */
internal fun isLocationGranted(ctx: Context): Boolean =
    granted(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            granted(ctx, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))

/**
 * Asks for foreground location first; once that is held, asks for background location
 * (Q and later) on its own, as the system requires.
 */
internal fun requestLocation(
    ctx: Context,
    fgLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bgLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (!granted(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
        fgLauncher.launch(
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        bgLauncher.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
}

/** Shows the system VPN consent dialog when consent is still needed. */
internal fun requestVpnConsent(ctx: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    VpnService.prepare(ctx)?.let { launcher.launch(it) }
}

/** Whether this device has been paired with the parent app. */
internal fun isPaired(ctx: Context): Boolean = Settings.isPaired(ctx)

private fun granted(ctx: Context, permission: String): Boolean =
    ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
