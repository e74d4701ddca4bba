package zw.co.localhost.tuckmein.control

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import zw.co.localhost.tuckmein.net.CommandDispatcher
import zw.co.localhost.tuckmein.net.LatestReleaseDto
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.resetScheduleStore
import zw.co.localhost.tuckmein.ui.SetupActivity
import zw.co.localhost.tuckmein.update.UpdateState

/** The parent's commands, applied to a fresh database. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        resetScheduleStore()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }

    private fun apply(kind: String, vararg data: Pair<String, String>) =
        runBlocking { CommandDispatcher.apply(ctx, kind, mapOf(*data)) }

    private fun state() = runBlocking { ScheduleStore.get(ctx).deviceStateDao().get() }!!

    @Test fun lockAndUnlockCommandsChangeTheDeviceState() {
        val t0 = System.currentTimeMillis()
        apply("lock_now", "minutes" to "5", "message" to "Dinner")
        assertTrue(state().lockUntil in t0 + 300_000..System.currentTimeMillis() + 300_000)
        assertEquals("Dinner", state().customMessage)

        apply("unlock_now", "minutes" to "20")
        assertEquals(0L, state().lockUntil)
        assertTrue(state().unlockUntil >= t0 + 1_200_000)

        apply("pause")
        assertTrue(state().lockUntil >= t0 + 30L * 86_400_000)
        assertEquals("Paused by parent", state().customMessage)
        apply("schedule_changed")
        assertTrue(state().lockUntil >= t0 + 30L * 86_400_000)
        apply("resume")
        assertEquals(0L, state().lockUntil)

        apply("set_message", "message" to " ")
        assertNull(state().customMessage)
        val before = state()
        apply("no_such_command", "minutes" to "1")
        assertEquals(before, state())
    }

    @Test fun deviceCommandsReachTheDevice() {
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(1_000, 0),
        )
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        apply("ring", "seconds" to "10")
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // A second ring keeps the volume from before the first and ends with its own auto-stop.
        apply("ring", "seconds" to "10")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        shadowOf(ctx.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        apply("set_sound_mode", "mode" to "vibrate", "duration_minutes" to "15")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertNotNull(shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        val launcher = ComponentName(ctx, SetupActivity::class.java)
        apply("set_launcher_visibility", "hidden" to "TRUE")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.packageManager.getComponentEnabledSetting(launcher))
        apply("set_launcher_visibility")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, ctx.packageManager.getComponentEnabledSetting(launcher))

        UpdateState.set(ctx, LatestReleaseDto(2, "2.0", "http://127.0.0.1:8787/app.apk", "00"))
        apply("skip_update")
        assertNull(UpdateState.get(ctx))
    }
}
