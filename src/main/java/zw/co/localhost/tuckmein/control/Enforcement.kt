/*
 * Decides from a given time, an optional schedule and stored device state whether the device
 * should be locked, with no clock reads. Checks run in priority order: an active forced lock wins,
 * then a bedtime window not covered by an extension, otherwise unlocked.
 */
package zw.co.localhost.tuckmein.control

import zw.co.localhost.tuckmein.control.EnforcementDecision.Reason
import zw.co.localhost.tuckmein.schedule.BedtimeScheduler
import zw.co.localhost.tuckmein.schedule.Schedule
import zw.co.localhost.tuckmein.schedule.unlockAt

/**
 * Pure enforcement decision. The same inputs always yield the same decision —
 * the current time is taken from the inputs, not read from the clock.
 */
object Enforcement {

    fun decide(inputs: EnforcementInputs): EnforcementDecision {
        val now = inputs.now
        val state = inputs.state
        val message = state.customMessage

        // Active forced-lock window dominates everything.
        if (now < state.lockUntil) {
            return EnforcementDecision(
                locked = true,
                reason = Reason.FORCED_LOCK,
                unlockAt = state.lockUntil,
                customMessage = message
            )
        }

        val schedule = inputs.schedule
        // A null schedule can never produce a bedtime lock.
        val withinWindow = schedule != null && BedtimeScheduler.isWithin(schedule, now)
        // The comparison is strict, so at exactly unlockUntil the extension has ended and bedtime
        // can lock again.
        val extended = now < state.unlockUntil

        if (withinWindow && !extended) {
            return EnforcementDecision(
                locked = true,
                reason = Reason.BEDTIME,
                unlockAt = if (schedule != null) schedule.unlockAt(now) else 0L,
                customMessage = message
            )
        }

        // A running extension is reported as EXTENSION_GRANTED even when now falls outside any
        // bedtime window.
        return EnforcementDecision(
            locked = false,
            reason = if (extended) Reason.EXTENSION_GRANTED else Reason.NONE,
            unlockAt = 0L,
            customMessage = message
        )
    }
}
