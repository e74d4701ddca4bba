package zw.co.localhost.tuckmein.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Result callback for the foreground-location permission request: once foreground access
 * is granted, requests background location separately if it is not held yet.
 */
internal class ForegroundLocationResult(
    private val context: Context,
    private val backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val refreshTickState: MutableState<Int>,
) : (Map<String, Boolean>) -> Unit {
    override fun invoke(granted: Map<String, Boolean>) {
        // The tick is bumped first, so the pages refresh whatever the result.
        refreshTickState.value = refreshTickState.value + 1
        // A missing key counts as not granted.
        val foregroundGranted = granted[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Below Android 10 (Q) there is no separate background permission, so it counts as held
        // there.
        val backgroundGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Background location is asked for in a second request, only after fine location is
        // granted and only on Q or later.
        if (foregroundGranted && !backgroundGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLauncher.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }
}
