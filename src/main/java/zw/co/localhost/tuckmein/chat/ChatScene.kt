package zw.co.localhost.tuckmein.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import zw.co.localhost.tuckmein.net.ChatPersonaDto
import zw.co.localhost.tuckmein.net.ChatWallpaperDto

/**
 * Animated wallpaper: generated photo when we have one, otherwise a preset gradient.
 * Crossfades whenever the wallpaper key changes.
 */
@Composable
fun ChatWallpaper(wallpaper: ChatWallpaperDto?, modifier: Modifier = Modifier) {
    val key = ChatScene.wallpaperKey(wallpaper)
    // Remember every wallpaper by key so the crossfade can still render the outgoing one.
    val cache = remember { HashMap<String, ChatWallpaperDto?>() }
    // The map is written before Crossfade reads it, so both the incoming and the outgoing key
    // resolve during the fade. Entries are never removed, so the map grows with each distinct key
    // while this composable stays in the composition.
    cache[key] = wallpaper

    Crossfade(targetState = key, modifier = modifier, label = "wallpaper") { k ->
        val w = cache[k]
        Box(Modifier.fillMaxSize()) {
            // A photo needs both a mediaId and a non-blank url. Otherwise the preset is used.
            if (w?.mediaId != null && !w.url.isNullOrBlank()) {
                val context = LocalContext.current
                val bitmap by
                    produceState<Bitmap?>(initialValue = null, w.mediaId) {
                        value = ChatScene.bitmap(context, w.url, 1440)
                    }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The preset shows while the bitmap is still loading or if it comes back null.
                    PresetBackground("calm_night")
                }
                // Scrim keeps overlaid glass cards legible over busy artwork.
                Box(
                    Modifier.fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
            } else {
                PresetBackground(w?.preset)
            }
        }
    }
}

@Composable
private fun PresetBackground(key: String?) {
    val preset = ChatScene.preset(key)
    val top = Color(preset.top)
    var bottom = Color(preset.bottom)
    // Emergency threads get a slow pulse of the bottom colour towards the top colour.
    if (key == "emergency") {
        val transition = rememberInfiniteTransition(label = "pulse")
        val pulse by
            transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(1800),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "pulse",
            )
        // The bottom colour moves at most 60% of the way to the top colour. Each leg takes 1800
        // ms, so one full pulse takes 3.6 s.
        bottom = lerp(Color(preset.bottom), Color(preset.top), pulse * 0.6f)
    }

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(top, bottom))),
    )
    if (key == "urgent") {
        // Faint diagonal hazard stripes.
        Canvas(Modifier.fillMaxSize()) {
            val stripe = 24f
            val period = stripe * 2
            // Each line rises 45° across the full height. Starting at -height lets stripes cover
            // the bottom-left corner. Lines are spaced 48 px apart: a 24 px stripe and a 24 px
            // gap.
            var x = -size.height
            while (x < size.width) {
                drawLine(
                    color = Color.White.copy(alpha = 0.08f),
                    start = Offset(x, size.height),
                    end = Offset(x + size.height, 0f),
                    strokeWidth = stripe,
                )
                x += period
            }
        }
    }
}

/** A persona's avatar, with an emoji over the accent colour while it loads or fails. */
@Composable
fun PersonaAvatar(persona: ChatPersonaDto?, size: Dp) {
    val context = LocalContext.current
    // The key drops the query string, so "a.png?v=1" and "a.png?v=2" share one load. That load
    // keeps the full url it started with.
    val avatarKey = persona?.avatarUrl?.substringBefore('?')
    val bitmap by
        produceState<Bitmap?>(initialValue = null, avatarKey) {
            value = ChatScene.bitmap(context, persona?.avatarUrl, 256)
        }
    val accent = ChatScene.parseColor(persona?.accentColor, "#7C4DFF")

    Box(
        Modifier.size(size)
            .clip(CircleShape)
            .background(accent),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = persona?.avatarEmoji?.takeIf { it.isNotBlank() } ?: "🌈",
                fontSize = (size.value * 0.5f).sp,
            )
        }
    }
}

/**
 * The chat's look: colours, wallpaper presets and images, and the urgent alert.
 */
object ChatScene {
    private const val TAG = "ChatScene"

    /** A preset wallpaper's gradient, [top] to [bottom], as ARGB. */
    data class Preset(val top: Long, val bottom: Long)

    private val CALM_NIGHT = Preset(0xFF1A237E, 0xFF0B1026)
    private val URGENT = Preset(0xFFB71C1C, 0xFF3E0A0A)
    private val EMERGENCY = Preset(0xFFD50000, 0xFF4A0000)
    private val DEFAULT = Preset(0xFFF3E5F5, 0xFFE1F5FE)

    /** [hex] as a colour; a null or unparsable value gives [default]. */
    fun parseColor(hex: String?, default: String = "#7C4DFF"): Color =
        Color(runCatching { android.graphics.Color.parseColor(hex) }
            .getOrElse { android.graphics.Color.parseColor(default) })

    /** Readable text colour on [bg]: white on dark colours, near-black on light ones. */
    fun onColor(bg: Color): Color = if (bg.luminance() > 0.5f) Color(0xFF1B1B1F) else Color.White

    /** The wallpaper shows a photo (drawn under a dark scrim). */
    private fun hasPhoto(w: ChatWallpaperDto?): Boolean = w?.mediaId != null && !w.url.isNullOrBlank()

    /** True when light ink reads best over [w]. */
    fun isDark(w: ChatWallpaperDto?): Boolean {
        if (hasPhoto(w)) return true
        val p = preset(w?.preset)
        return Color(p.top).luminance() + Color(p.bottom).luminance() < 1f
    }

    /** Identifies what [w] draws, so the wallpaper crossfades only when that changes. */
    fun wallpaperKey(w: ChatWallpaperDto?): String =
        if (hasPhoto(w)) "photo:${w?.mediaId}" else "preset:${w?.preset ?: "default"}"

    /** The gradient for a preset [key]; unknown or null keys get the default. */
    fun preset(key: String?): Preset = when (key) {
        "calm_night" -> CALM_NIGHT
        "urgent" -> URGENT
        "emergency" -> EMERGENCY
        else -> DEFAULT
    }

    /** Downloads [url] and decodes it scaled to about [maxPx]; null on a null url or any failure. */
    suspend fun bitmap(context: Context, url: String?, maxPx: Int): Bitmap? {
        if (url.isNullOrBlank()) return null
        return ChatMedia.fetchBitmapInMemory(url, maxPx)
    }

    /** A short alert tone and buzz for an urgent session. Never throws. */
    fun urgentAlert(context: Context) {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { tone.release() } }, 600L)
        } catch (t: Throwable) {
            Log.w(TAG, "alert tone failed", t)
        }
        try {
            @Suppress("DEPRECATION")
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            v?.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 250L, 150L, 250L), -1))
        } catch (t: Throwable) {
            Log.w(TAG, "alert vibration failed", t)
        }
    }
}
