/*
 * Returns a random UUID string for this install. It is created on the first call and the stored
 * value is reused afterwards.
 */
package zw.co.localhost.tuckmein.util

import android.content.Context
import java.util.UUID

/** Random device id, generated once and persisted in SharedPreferences. */
object DeviceIdentity {
    private const val PREFS = "tuckmein_identity"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = p.getString(KEY, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            // apply() persists the id in the background, and the new id is returned without
            // waiting for the write.
            p.edit().putString(KEY, id).apply()
        }
        return id
    }
}
