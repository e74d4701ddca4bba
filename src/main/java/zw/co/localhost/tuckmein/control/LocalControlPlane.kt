package zw.co.localhost.tuckmein.control

import android.content.Context
import zw.co.localhost.tuckmein.schedule.DeviceState
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.schedule.TamperEventEntity
import zw.co.localhost.tuckmein.schedule.TimeRequest

/**
 * In-process control plane: applies lock, extension, message and time-request
 * commands directly to the local Room store.
 */
object LocalControlPlane {

    /** Force-lock the device for [durationMs] from now, optionally with a kid-facing message. */
    suspend fun forceLock(context: Context, durationMs: Long, message: String? = null) {
        val store = ScheduleStore.get(context)
        // Each command reads the stored state and writes back a copy, so fields it does not set
        // are kept. With no row yet, it starts from DeviceState.EMPTY.
        val current = store.deviceStateDao().get() ?: DeviceState.EMPTY
        // A null message keeps the current one; use setCustomMessage to clear it.
        store.deviceStateDao().upsert(
            current.copy(
                lockUntil = System.currentTimeMillis() + durationMs,
                customMessage = message ?: current.customMessage
            )
        )
    }

    /** Clear an active forced-lock window without granting an extension. */
    suspend fun clearForcedLock(context: Context) {
        val store = ScheduleStore.get(context)
        val current = store.deviceStateDao().get() ?: DeviceState.EMPTY
        store.deviceStateDao().upsert(current.copy(lockUntil = 0L))
    }

    /** Grant [minutes] of unlocked time, dissolving any active forced-lock + bedtime. */
    suspend fun grantExtension(context: Context, minutes: Int) {
        // lockUntil is zeroed because decide checks the forced lock first, so an extension would
        // otherwise have no effect until the lock expired. A grant of 0 minutes (a schedule
        // change) only ends a running extension and keeps a forced lock or pause.
        val store = ScheduleStore.get(context)
        val current = store.deviceStateDao().get() ?: DeviceState.EMPTY
        // The Long literal keeps the product from overflowing Int: 30 minutes gives now +
        // 1,800,000 ms. Any earlier unlockUntil is replaced, not added to.
        val newUnlock = System.currentTimeMillis() + minutes * 60_000L
        store.deviceStateDao().upsert(
            current.copy(
                lockUntil = if (minutes > 0) 0L else current.lockUntil,
                unlockUntil = newUnlock
            )
        )
    }

    suspend fun setCustomMessage(context: Context, message: String?) {
        val store = ScheduleStore.get(context)
        val current = store.deviceStateDao().get() ?: DeviceState.EMPTY
        // Null and blank both clear the message.
        val cleared = if (message.isNullOrBlank()) null else message
        store.deviceStateDao().upsert(current.copy(customMessage = cleared))
    }

    suspend fun submitTimeRequest(context: Context, reason: String, minutes: Int): Long {
        val store = ScheduleStore.get(context)
        return store.timeRequestDao().upsert(
            TimeRequest(
                reason = reason,
                requestedAt = System.currentTimeMillis(),
                minutesRequested = minutes
            )
        )
    }

    suspend fun resolveTimeRequest(context: Context, requestId: Long, approve: Boolean) {
        val store = ScheduleStore.get(context)
        // An unknown id returns without writing anything.
        val req = store.timeRequestDao().byId(requestId) ?: return
        store.timeRequestDao().resolve(
            id = requestId,
            status = if (approve) TimeRequest.STATUS_APPROVED else TimeRequest.STATUS_DENIED,
            resolvedAt = System.currentTimeMillis()
        )
        // Approved requests become an extension in device state.
        if (approve) grantExtension(context, req.minutesRequested)
    }

    suspend fun logTamper(context: Context, kind: String) {
        val store = ScheduleStore.get(context)
        store.tamperDao().insert(
            TamperEventEntity(
                kind = kind,
                at = System.currentTimeMillis()
            )
        )
    }
}
