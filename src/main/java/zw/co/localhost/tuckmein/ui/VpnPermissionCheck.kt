package zw.co.localhost.tuckmein.ui

import android.content.Context
import android.net.VpnService

/** True once VPN consent has been given, i.e. no consent dialog is needed. */
internal class VpnPermissionCheck(private val context: Context) : () -> Boolean {
    /**
     * prepare returns an Intent while consent is still needed, and null once it has been given.
     */
    override fun invoke(): Boolean = VpnService.prepare(context) == null
}
