package zw.co.localhost.tuckmein.ui.rainbow

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import zw.co.localhost.tuckmein.chat.ChatScene
import zw.co.localhost.tuckmein.prompt.Assistant

/**
 * The single source of truth for "rainbow" surfaces. Every animation here
 * derives from one [rememberRainbowPhase] clock and re-samples the same
 * [rainbowColors] loop, so the progress bar and wordmark cycle through
 * identical colors at an identical speed.
 *
 * The CTA surfaces ([RainbowButton]) do NOT rainbow-fill: they sample the
 * assistant's accent color instead.
 */

/** Seven-stop rainbow palette. */
val rainbowColors = listOf(
    Color(0xFFFF3B30), // red
    Color(0xFFFF9500), // orange
    Color(0xFFFFCC00), // yellow
    Color(0xFF34C759), // green
    Color(0xFF00C7BE), // teal
    Color(0xFF007AFF), // blue
    Color(0xFFAF52DE), // purple
)

/** The warm three-stop slice (red → orange → yellow). */
val WarmColors = listOf(
    rainbowColors[0],
    rainbowColors[1],
    rainbowColors[2],
)

/** Loop with the first color re-appended (7 → 8) so the gradient tiles
 *  seamlessly ([TileMode.Repeated]) with no hard seam. */
private val RainbowLoop = rainbowColors + rainbowColors.first()

/**
 * Dark-ink variant of the loop, blended 50% toward black so it reads over
 * bright content while keeping the same hue cycle.
 */
private val InkLoop =
    RainbowLoop.map { lerp(it, Color.Black, 0.5f) }

/**
 * Muted variant of the loop for disabled surfaces, blended mostly toward a
 * neutral grey while keeping the same stops and tiling.
 */
private val DisabledLoop =
    RainbowLoop.map { lerp(it, Color(0xFF9E9E9E), 0.78f) }

/** A dark, slightly blurred offset behind the CTA text that lifts it off
 *  the accent fill. */
private val CtaTextShadow =
    Shadow(color = Color.Black.copy(alpha = 0.35f), offset = Offset(0f, 1.5f), blurRadius = 4f)

/**
 * True when the user has turned OFF animations in system settings
 * (the animator duration scale is 0). Read once per composition.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    return remember {
        // If the setting cannot be read, motion is treated as allowed. A missing value defaults to
        // 1, the normal scale. A change made while this stays composed is not picked up.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) == 0f
        }.getOrDefault(false)
    }
}

/**
 * The one shared clock every rainbow surface samples: linearly rotates the
 * colors through a full loop every [durationMillis]. Read ONLY inside draw-phase
 * lambdas so ticks invalidate layers, never recompositions.
 *
 * Honors reduce-motion by holding a STATIC rainbow (phase pinned at 0) instead
 * of looping. No infinite transition is created in that case, so nothing burns
 * frames.
 */
@Composable
fun rememberRainbowPhase(durationMillis: Int = 6000): State<Float> {
    // This value is remembered without keys, so the branch below stays the same for the life of
    // this composition. That keeps the conditional call to rememberInfiniteTransition stable.
    val reducedMotion = rememberReducedMotion()
    if (reducedMotion) {
        return remember { mutableFloatStateOf(0f) }
    }
    val transition = rememberInfiniteTransition(label = "rainbow")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing)),
        label = "rainbowPhase"
    )
}

/**
 * A tiling, horizontally rotating fill: the loop repeats every [width] px and
 * the [phase] shifts it by exactly one cycle, so the pattern flows left→right
 * and wraps seamlessly.
 *
 * @param enabled When false, swaps the vivid loop for the muted
 *   [DisabledLoop] (still shifted by [phase]).
 * @param ink Samples the dark-mixed [InkLoop] (same rotation, same curve) so
 *   the fill reads over bright content. Ignored when not [enabled].
 */
fun rainbowLinear(phase: Float, width: Float, enabled: Boolean = true, ink: Boolean = false): Brush {
    // A zero width (before layout, or a zero-progress fill) would make start equal end, so the
    // span is held at 1 px. With width 200 and phase 0.25, the shift is 50, so the tile runs from
    // -50 to 150 and the pattern wraps after one full phase cycle.
    val span = width.coerceAtLeast(1f)
    val shift = phase * span
    return Brush.linearGradient(
        colors = when {
            !enabled -> DisabledLoop
            ink -> InkLoop
            else -> RainbowLoop
        },
        start = Offset(-shift, 0f),
        end = Offset(span - shift, 0f),
        tileMode = TileMode.Repeated
    )
}

/**
 * Angular version of the shared loop (seamless across the 0/1 seam because the
 * loop is closed).
 */
fun rainbowSweep(center: Offset): Brush = Brush.sweepGradient(RainbowLoop, center = center)

/**
 * Paints this modifier's bounds with [rainbowLinear] as a draw-only layer
 * effect (no composition cost). [bright] adds a light overlay for white-on-
 * rainbow text. The phase is read in the draw phase, so animation ticks are
 * layer invalidations, not recompositions.
 */
fun Modifier.rainbowFill(
    phase: State<Float>,
    enabled: Boolean = true,
    bright: Boolean = false,
): Modifier = this.drawBehind {
    // A disabled fill is drawn at phase 0, so the muted loop stays still even though the phase
    // keeps ticking.
    drawRect(
        brush = rainbowLinear(
            phase = if (enabled) phase.value else 0f,
            width = size.width,
            enabled = enabled
        )
    )
    if (bright) {
        drawRect(color = Color.White.copy(alpha = 0.16f))
    }
}

/**
 * Pill-shaped call-to-action filled with the assistant's accent color. It
 * darkens and shrinks slightly while pressed and turns grey when disabled.
 */
@Composable
fun RainbowButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fontSize: TextUnit = RainbowSize.button,
    leading: (@Composable () -> Unit)? = null,
) {
    val accent = ChatScene.parseColor(Assistant.get(LocalContext.current).accentColor)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The button shrinks only when it is pressed while enabled.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.96f else 1f,
        label = "ctaScale"
    )
    // Corner sizes are clamped to half the smaller side, so 999.dp gives a full pill at any
    // height.
    val shape = RoundedCornerShape(999.dp)
    val fill = when {
        !enabled -> Color(0xFF757575)
        pressed -> lerp(accent, Color.Black, 0.15f)
        else -> accent
    }
    Box(
        modifier = modifier
            .graphicsLayer {
                // Scaling in a layer leaves the layout size alone, so neighbours do not shift
                // while pressed. Because this comes before the clip and fill, they shrink along
                // with the content.
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(fill)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            leading?.invoke()
            Text(
                text = text,
                color = Color.White,
                fontSize = fontSize,
                style = TextStyle(shadow = CtaTextShadow)
            )
        }
    }
}

/**
 * Thin rounded progress track whose filled part is a rotating rainbow.
 * [progress] is clamped to 0..1 and animated (snapped under reduced motion).
 */
@Composable
fun RainbowProgress(progress: Float, modifier: Modifier = Modifier) {
    val reducedMotion = rememberReducedMotion()
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = if (reducedMotion) snap() else tween(400),
        label = "progress"
    )
    val phase = rememberRainbowPhase()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0x22000000))
    ) {
        // The rainbow tile width is this inner box's width, so the colors stretch as progress
        // grows. At progress 0 the width is 0 and the span falls back to 1 px.
        Box(
            Modifier
                .fillMaxWidth(animatedProgress)
                .fillMaxHeight()
                .clip(RoundedCornerShape(999.dp))
                .rainbowFill(phase)
        )
    }
}

/**
 * Bold text tinted with the ink rainbow loop, with an optional light band
 * sweeping across it when [shimmer] is on.
 */
@Composable
fun RainbowWordmark(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = RainbowSize.Header,
    shimmer: Boolean = true,
) {
    val phase = rememberRainbowPhase()
    // This is a second, independent clock. Under reduced motion it also stays at 0, so the band is
    // held at its starting position.
    val shimmerPhase = rememberRainbowPhase(3200)
    Text(
        text = text,
        modifier = modifier
            // Offscreen layer so the blend modes below only affect the glyphs.
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // SrcIn keeps the gradient only where glyphs were drawn, so the Black text color
                // contributes alpha only. A tile 1.4 times the text width means about 71% of one
                // loop is visible across the word at a time.
                drawRect(
                    brush = rainbowLinear(phase.value, 1.4f * size.width, ink = true),
                    blendMode = BlendMode.SrcIn
                )
                if (!shimmer) return@drawWithContent
                val band = size.width * 0.35f
                // The band travels from -band to width + band. With a width of 100, band is 35 and
                // x runs from -35 to 135, so the band enters and leaves past the text edges.
                val x = -band + shimmerPhase.value * (size.width + 2 * band)
                // SrcAtop lightens only pixels the glyphs already cover, so the band never shows
                // in the gaps between letters.
                drawRect(
                    brush = Brush.linearGradient(
                        listOf(Color.Transparent, Color.White.copy(alpha = 0.22f), Color.Transparent),
                        start = Offset(x, 0f),
                        end = Offset(x + band, size.height)
                    ),
                    blendMode = BlendMode.SrcAtop
                )
            },
        color = Color.Black,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Draws a rainbow stroke along this element's rounded border, revealed up to
 * the [progress] fraction of the outline and rotated by [phase].
 */
fun Modifier.rainbowDrawOnBorder(
    progress: State<Float>,
    phase: State<Float>,
    cornerRadius: Dp,
    strokeWidth: Dp = 3.dp,
): Modifier = this.drawWithCache {
    val strokePx = strokeWidth.toPx()
    val path = Path()
    // A stroke is centered on its path, so insetting by half the stroke width keeps the outer edge
    // inside the bounds instead of being cut off.
    val inset = strokePx / 2
    path.addRoundRect(
        RoundRect(
            inset,
            inset,
            size.width - inset,
            size.height - inset,
            CornerRadius(cornerRadius.toPx())
        )
    )
    val measure = PathMeasure()
    measure.setPath(path, false)
    val segment = Path()
    val stroke = Stroke(width = strokePx, cap = StrokeCap.Round)

    // The path and measure are built in the cache block and rebuilt only when it re-runs. Progress
    // and phase are read only here, so their ticks redraw without rebuilding the path.
    onDrawWithContent {
        drawContent()
        segment.reset()
        // getSegment appends to the destination path rather than replacing it, so the reset above
        // keeps earlier frames' segments from piling up. Distances are pinned to 0..length, and a
        // progress of 0 gives an empty segment, so nothing is drawn.
        measure.getSegment(0f, measure.length * progress.value, segment, true)
        // The colors span one loop per element width, matching the other rainbow fills.
        drawPath(segment, brush = rainbowLinear(phase.value, size.width), style = stroke)
    }
}

/**
 * Rainbow outline around this element: marching dashes driven by [speed]
 * while [active], otherwise a thin hairline. Colors rotate with [phase].
 */
fun Modifier.marchingRainbowBorder(
    active: Boolean,
    speed: State<Float>,
    phase: State<Float>,
    cornerRadius: Dp,
    strokeWidth: Dp = 2.dp,
): Modifier = this.drawWithCache {
    val strokePx = strokeWidth.toPx()
    val dash = 10.dp.toPx()
    val gap = 7.dp.toPx()
    val corner = CornerRadius(cornerRadius.toPx())
    // The full stroke width is removed from the size and half is used as the offset, so the stroke
    // stays inside the bounds on all four sides.
    val rectSize = Size(size.width - strokePx, size.height - strokePx)
    val hairline = Stroke(width = 1.dp.toPx())
    val inset = strokePx / 2

    onDrawWithContent {
        drawContent()
        val topLeft = Offset(inset, inset)
        val brush = rainbowLinear(phase.value, size.width)
        if (active) {
            drawRoundRect(
                brush = brush,
                topLeft = topLeft,
                size = rectSize,
                cornerRadius = corner,
                style = Stroke(
                    width = strokePx,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap), -speed.value * (dash + gap))
                )
            )
        } else {
            drawRoundRect(
                brush = brush,
                topLeft = topLeft,
                size = rectSize,
                cornerRadius = corner,
                style = hairline
            )
        }
    }
}

/** The marching-border clock: one full cycle every 1.5 s on the shared
 *  rainbow clock, so it also holds still under reduced motion. */
@Composable
fun rememberMarchPhase(): State<Float> = rememberRainbowPhase(1500)
