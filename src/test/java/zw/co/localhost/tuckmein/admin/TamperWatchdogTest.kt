package zw.co.localhost.tuckmein.admin

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.ComponentName
import android.view.accessibility.AccessibilityManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.resetScheduleStore
import zw.co.localhost.tuckmein.service.AppMonitorService
import zw.co.localhost.tuckmein.util.Settings

@RunWith(RobolectricTestRunner::class)
class TamperWatchdogTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = resetScheduleStore()

    private fun logged(kind: String) =
        runBlocking { ScheduleStore.get(ctx).tamperDao().observeRecent().first() }.count { it.kind == kind }

    @Test fun revokedGrantIsLoggedOncePerDebounceAndAGrantedOneNot() {
        // The accessibility service is on, under the id the system gives it; the admin is off.
        val info = AccessibilityServiceInfo()
        ReflectionHelpers.callInstanceMethod<Unit>(
            info, "setComponentName",
            ClassParameter.from(ComponentName::class.java, ComponentName(ctx, AppMonitorService::class.java)),
        )
        shadowOf(ctx.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))

        runBlocking { TamperWatchdog.check(ctx); TamperWatchdog.check(ctx) }
        assertEquals(1, logged("admin_revoked"))
        assertEquals(0, logged("accessibility_off"))

        Settings.setLastTamperLogMs(ctx, "admin_revoked", System.currentTimeMillis() - 31 * 60_000L)
        runBlocking { TamperWatchdog.check(ctx) }
        assertEquals(2, logged("admin_revoked"))
    }
}
