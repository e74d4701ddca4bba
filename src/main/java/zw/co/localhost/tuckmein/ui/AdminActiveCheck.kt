package zw.co.localhost.tuckmein.ui

import android.content.Context
import zw.co.localhost.tuckmein.admin.PolicyManager

/** Whether the app's device admin is currently active. */
internal class AdminActiveCheck(private val context: Context) : () -> Boolean {
    /**
     * This is queried on every call rather than cached, so it reflects the current admin state.
     */
    override fun invoke(): Boolean = PolicyManager.isAdminActive(context)
}
