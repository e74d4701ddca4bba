package zw.co.localhost.tuckmein.control

/** Outcome of [Enforcement.decide]. */
data class EnforcementDecision(
    val locked: Boolean,
    val reason: Reason,
    /** Epoch ms until which the lock runs (bedtime window end or forced lock end). 0 if not locked. */
    val unlockAt: Long,
    /** Optional custom message. */
    val customMessage: String?
) {
    /**
     * EXTENSION_GRANTED and NONE come only with unlocked decisions; FORCED_LOCK and BEDTIME come
     * only with locked ones.
     */
    enum class Reason { NONE, FORCED_LOCK, BEDTIME, EXTENSION_GRANTED }
}
