/*
 * Shows the alarm that AlarmReceiver stored in the shared ringing field, with Snooze and Dismiss
 * buttons. While started, it registers itself as a LockOverlay holder so the lock overlay stays
 * hidden, and it releases that on stop. Snooze arms the next ring through AlarmScheduler and then
 * follows the same path as Dismiss, which stops the sound, clears ringing and finishes the
 * activity.
 */
package zw.co.localhost.tuckmein.alarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import zw.co.localhost.tuckmein.lock.LockOverlay
import zw.co.localhost.tuckmein.ring.RingController
import zw.co.localhost.tuckmein.schedule.AlarmEntity
import zw.co.localhost.tuckmein.ui.theme.TuckMeInTheme

/** The ringing alarm with Snooze and Dismiss (the manifest shows it over the lock screen). */
class AlarmRingActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started without extras: the alarm is the one AlarmReceiver is ringing, if any.
        val alarm = ringing ?: run { finish(); return }
        setContent {
            TuckMeInTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The code splits timeMinute into hours and minutes: 450 gives 450 / 60 =
                        // 7 and 450 % 60 = 30, shown as 07:30. Locale.US keeps the digits ASCII
                        // whatever the device locale.
                        Text(
                            String.format(Locale.US, "%02d:%02d", alarm.timeMinute / 60, alarm.timeMinute % 60),
                            style = MaterialTheme.typography.displayLarge,
                        )
                        Text(alarm.label.ifBlank { "Alarm" }, style = MaterialTheme.typography.headlineSmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            OutlinedButton(onClick = { snooze() }) { Text("Snooze ${alarm.snoozeMinutes} min") }
                            Button(onClick = { dismiss() }) { Text("Dismiss") }
                        }
                    }
                }
            }
        }
    }

    /** Keeps the lock overlay from covering the ringing alarm. */
    override fun onStart() {
        super.onStart()
        // A registered holder makes LockOverlay remove its window on the next main-looper render,
        // even while a lock is wanted.
        LockOverlay.suppressFor(applicationContext, HOLDER)
    }

    override fun onStop() {
        // Once no other holder remains, the overlay comes back if a lock is still wanted.
        LockOverlay.releaseFor(HOLDER)
        super.onStop()
    }

    /** Silences the alarm and rings it again after its snooze minutes. */
    internal fun snooze() {
        // Reads ringing rather than the captured alarm, so a snooze after the field was cleared
        // schedules nothing.
        ringing?.let { AlarmScheduler.snooze(this, it, it.snoozeMinutes) }
        // Snoozing must also silence the current ring and close the screen, which dismiss does.
        dismiss()
    }

    internal fun dismiss() {
        RingController.stop()
        // Cleared so a later start without a new firing finishes at once instead of showing a
        // stale alarm.
        ringing = null
        finish()
    }

    companion object {
        private const val HOLDER = "alarm"

        /** The alarm that is ringing, set by [AlarmReceiver]. */
        @Volatile internal var ringing: AlarmEntity? = null
    }
}
