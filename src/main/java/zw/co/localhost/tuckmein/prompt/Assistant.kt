package zw.co.localhost.tuckmein.prompt

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import zw.co.localhost.tuckmein.net.AssistantDto
import zw.co.localhost.tuckmein.net.ChatPersonaDto

/**
 * The on-device assistant identity: its name, its emoji badge for the chat header,
 * an accent colour, and an optional avatar.
 *
 * Local-first: stored in SharedPreferences so notifications and the chat can show the
 * chosen name without a network round-trip.
 */
object Assistant {
    private const val PREFS = "tuckmein_assistant"

    const val DEFAULT_NAME = "Rainbow AI"
    const val DEFAULT_EMOJI = "🌈"
    const val DEFAULT_ACCENT = "#7C4DFF"

    fun get(context: Context): AssistantDto {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or blank values fall back to the defaults, so a stored empty name still reads
        // "Rainbow AI". The avatar has no default and stays null.
        return AssistantDto(
            name = p.getString("name", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_NAME,
            emoji = p.getString("emoji", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_EMOJI,
            accentColor = p.getString("accent", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_ACCENT,
            avatarUrl = p.getString("avatar", null)?.takeIf { it.isNotBlank() }
        )
    }

    /** Persist a fetched/edited persona. No-op on null. */
    fun save(context: Context, dto: AssistantDto?) {
        dto ?: return
        // A null field is written as null, which SharedPreferences treats as removing the key. The
        // next get() then returns that field's default.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("name", dto.name)
            .putString("emoji", dto.emoji)
            .putString("accent", dto.accentColor)
            .putString("avatar", dto.avatarUrl)
            .apply()
    }

    /** The assistant's current display name. */
    fun name(context: Context): String = get(context).name

    /** The same persona shaped as a [ChatPersonaDto]. */
    fun asPersona(context: Context): ChatPersonaDto {
        val a = get(context)
        return ChatPersonaDto(null, a.name, null, a.avatarUrl, a.emoji, a.accentColor)
    }

    /**
     * Retitle the activity and its task card to the assistant's name and accent colour.
     * An unparseable accent falls back to [DEFAULT_ACCENT]; failures are swallowed.
     */
    fun applyTaskDescription(activity: Activity) {
        val a = get(activity)
        activity.title = a.name
        // The accent is parsed here, not in save(), so a malformed stored colour costs only the
        // colour. The title above is already set.
        val color = runCatching { Color.parseColor(a.accentColor) }.getOrElse { Color.parseColor(DEFAULT_ACCENT) }
        // Any failure while building or setting the task description is dropped, and the activity
        // title set above stays in place.
        runCatching {
            // API 33+ uses the Builder. Older releases only have the deprecated constructor.
            @Suppress("DEPRECATION")
            val td = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ActivityManager.TaskDescription.Builder()
                    .setLabel(a.name)
                    .setPrimaryColor(color)
                    .build()
            else
                ActivityManager.TaskDescription(a.name, null, color)
            activity.setTaskDescription(td)
        }
    }
}
