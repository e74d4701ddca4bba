/*
 * Reads and writes flat preference values in one private SharedPreferences file, and each getter
 * is paired with a setter that uses the same key. Values that were never written come back as
 * false for booleans, 0 for timestamps and null for strings. Nullable setters remove the key when
 * given null rather than storing it. Per-kind and per-key entries build their key names by
 * prefixing the caller's string, so different strings must not overlap. Every write uses apply(),
 * which returns before the disk write finishes.
 */
package zw.co.localhost.tuckmein.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny key/value persistence backed by [SharedPreferences].
 */
object Settings {
    private const val PREFS = "tuckmein_settings"

    /**
     * These are fixed key names, so renaming one leaves any values already saved under the old
     * name unread.
     */
    private const val KEY_PAIRED = "paired"
    private const val KEY_PAIRING_CODE = "pairing_code"
    private const val KEY_BACKEND_REACHABLE = "backend_reachable"
    private const val KEY_LAST_INSTALLED_SYNC = "last_installed_sync_ms"
    private const val KEY_SCHOOL_COHORT = "school_cohort"

    fun isPaired(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PAIRED, false)

    fun setPaired(context: Context, paired: Boolean) {
        prefs(context).edit().putBoolean(KEY_PAIRED, paired).apply()
    }

    fun cachedPairingCode(context: Context): String? =
        prefs(context).getString(KEY_PAIRING_CODE, null)

    fun setCachedPairingCode(context: Context, code: String?) {
        prefs(context).edit().apply {
            if (code == null) remove(KEY_PAIRING_CODE) else putString(KEY_PAIRING_CODE, code)
            apply()
        }
    }

    fun setBackendReachable(context: Context, reachable: Boolean) {
        prefs(context).edit().putBoolean(KEY_BACKEND_REACHABLE, reachable).apply()
    }

    fun backendReachable(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BACKEND_REACHABLE, false)

    fun getSchoolCohort(context: Context): String? =
        prefs(context).getString(KEY_SCHOOL_COHORT, null)

    fun setSchoolCohort(context: Context, label: String?) {
        prefs(context).edit().apply {
            if (label == null) remove(KEY_SCHOOL_COHORT) else putString(KEY_SCHOOL_COHORT, label)
            apply()
        }
    }

    /**
     * A value of 0 means no sync time has been recorded yet.
     */
    fun lastInstalledSyncMs(context: Context): Long =
        prefs(context).getLong(KEY_LAST_INSTALLED_SYNC, 0L)

    fun setLastInstalledSyncMs(context: Context, ts: Long) {
        prefs(context).edit().putLong(KEY_LAST_INSTALLED_SYNC, ts).apply()
    }

    /**
     * The key is built from kind, so kind "a" reads "tamper_last_a" and each kind keeps its own
     * timestamp. A kind that was never set reads 0.
     */
    fun lastTamperLogMs(context: Context, kind: String): Long =
        prefs(context).getLong("tamper_last_$kind", 0L)

    fun setLastTamperLogMs(context: Context, kind: String, ts: Long) {
        prefs(context).edit().putLong("tamper_last_$kind", ts).apply()
    }

    /**
     * The filter keys are inline literals rather than constants, so the getter and setter must
     * keep the same string.
     */
    fun contentFilterEnabled(context: Context): Boolean =
        prefs(context).getBoolean("cf_enabled", false)

    fun setContentFilterEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("cf_enabled", on).apply()
    }

    /**
     * BlocklistVpnService falls back to its default resolver when this returns null and the start
     * intent carries no upstream.
     */
    fun contentFilterUpstream(context: Context): String? =
        prefs(context).getString("cf_upstream", null)

    fun setContentFilterUpstream(context: Context, upstream: String?) {
        prefs(context).edit().apply {
            if (upstream == null) remove("cf_upstream") else putString("cf_upstream", upstream)
            apply()
        }
    }

    /**
     * Manual "I confirmed this" overrides, stored independently per [key]
     * (true = the user marked it as enabled).
     */
    fun manualGranted(context: Context, key: String): Boolean =
        prefs(context).getBoolean("manual_$key", false)

    /**
     * The "manual_" prefix keeps these flags apart from the "attempted_" flags, even when the same
     * key is used for both.
     */
    fun setManualGranted(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean("manual_$key", value).apply()
    }

    /**
     * Sticky flag recording that setup was already attempted for [key].
     */
    fun setupAttempted(context: Context, key: String): Boolean =
        prefs(context).getBoolean("attempted_$key", false)

    fun setSetupAttempted(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean("attempted_$key", value).apply()
    }

    /**
     * Uses the application context, so every call opens the same file whatever Context is passed.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
