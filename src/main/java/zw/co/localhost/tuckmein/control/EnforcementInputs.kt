package zw.co.localhost.tuckmein.control

import zw.co.localhost.tuckmein.schedule.DeviceState
import zw.co.localhost.tuckmein.schedule.Schedule

/**
 * State needed at the instant an enforcement decision is made.
 *
 * Pure data, passed to [Enforcement.decide].
 */
data class EnforcementInputs(
    val now: Long,
    val schedule: Schedule?,
    val state: DeviceState
)
