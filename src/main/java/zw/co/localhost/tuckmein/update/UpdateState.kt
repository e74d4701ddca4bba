package zw.co.localhost.tuckmein.update

import android.content.Context
import zw.co.localhost.tuckmein.net.LatestReleaseDto

/**
 * The required update the sync last reported, kept in SharedPreferences. While one is stored the
 * lock overlay asks for it; the skip_update command clears it.
 */
object UpdateState {
    private const val PREFS = "tuckmein_update"

    /** Null when no update is required. */
    fun get(context: Context): LatestReleaseDto? {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("versionCode")) return null
        return LatestReleaseDto(
            versionCode = p.getInt("versionCode", 0),
            versionName = p.getString("versionName", null).orEmpty(),
            downloadUrl = p.getString("downloadUrl", null).orEmpty(),
            sha256 = p.getString("sha256", null).orEmpty(),
        )
    }

    fun set(context: Context, dto: LatestReleaseDto) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("versionCode", dto.versionCode)
            .putString("versionName", dto.versionName)
            .putString("downloadUrl", dto.downloadUrl)
            .putString("sha256", dto.sha256)
            .apply()
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
