package zw.co.localhost.tuckmein.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import zw.co.localhost.tuckmein.admin.TamperReporter

/**
 * The accessibility service. While bound it is published as [connected], so prompts can start
 * activities from it; being unbound is reported as tampering.
 */
class AppMonitorService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        connected = null
        TamperReporter.reportAccessibilityOff(applicationContext)
        return super.onUnbind(intent)
    }

    companion object {
        @Volatile var connected: AppMonitorService? = null
            private set
    }
}
