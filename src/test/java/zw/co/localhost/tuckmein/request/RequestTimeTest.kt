/*
 * Fills in RequestTimeActivity's sheet, waits for a pending TimeRequest in the DAO, then approves
 * it through LocalControlPlane and checks the approved status and the unlock window that follows.
 * setUp calls resetScheduleStore before the test body.
 */
package zw.co.localhost.tuckmein.request

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.TimeRequest
import zw.co.localhost.tuckmein.schedule.resetScheduleStore

@RunWith(RobolectricTestRunner::class)
class RequestTimeTest {
    @get:Rule val rule = createAndroidComposeRule<RequestTimeActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = resetScheduleStore()

    @Test fun requestSentFromTheSheetBecomesAnExtensionWhenApproved() {
        // Send must be disabled while nothing has been entered.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        rule.onNodeWithText("Why do you need more time?").performTextInput("Homework")
        rule.onNodeWithText("30 min").performClick()
        rule.onNodeWithText("Send").performClick()

        val dao = ScheduleStore.get(ctx).timeRequestDao()
        // Polled for up to 10 s, since the pending row can appear after the click returns.
        rule.waitUntil(10_000) { runBlocking { dao.observePending().first() }.isNotEmpty() }
        // single fails unless exactly one pending request was stored.
        val request = runBlocking { dao.observePending().first() }.single()
        assertEquals("Homework", request.reason)
        assertEquals(30, request.minutesRequested)

        // t0 is read before approving, so unlockUntil of at least t0 plus 30 minutes shows the
        // full 30 minutes were granted from no earlier than that moment.
        val t0 = System.currentTimeMillis()
        runBlocking { LocalControlPlane.resolveTimeRequest(ctx, request.id, approve = true) }
        assertEquals(TimeRequest.STATUS_APPROVED, runBlocking { dao.byId(request.id) }!!.status)
        val state = runBlocking { ScheduleStore.get(ctx).deviceStateDao().get() }!!
        assertTrue(state.unlockUntil >= t0 + 30 * 60_000)
    }
}
