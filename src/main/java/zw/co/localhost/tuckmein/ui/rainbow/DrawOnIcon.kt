package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Rainbow gradient spanning the 24-unit icon viewport. */
val rainbowIconBrush: Brush = Brush.linearGradient(
    colors = rainbowColors,
    start = Offset(0f, 0f),
    end = Offset(24f, 24f),
)

/**
 * Draws an icon's outline in progressively on appear, and optionally replays it.
 *
 * @param brush when null, a solid brush of [tint] (white if unspecified) is used.
 * @param enabled when false, the icon is drawn faded.
 * @param replayEveryMs if non-null, the draw-on repeats with this gap between.
 */
@Composable
internal fun DrawOnIcon(
    icon: StrokeIcon,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    brush: Brush? = null,
    stroke: Dp = 2.2.dp,
    enabled: Boolean = true,
    durationMs: Int = 500,
    replayEveryMs: Long? = null,
    playKey: Any = Unit,
) {
    val reduced = rememberReducedMotion()
    // Starting at 1 under reduced motion shows the full icon on the first frame, with no empty
    // flash.
    val progress = remember { Animatable(if (reduced) 1f else 0f) }

    LaunchedEffect(icon, playKey, reduced) {
        if (reduced) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Restarts from nothing whenever icon or playKey changes.
        progress.snapTo(0f)
        while (true) {
            progress.animateTo(1f, tween(durationMs, easing = FastOutSlowInEasing))
            // With no replay gap, the loop ends after a single draw-on.
            val gap = replayEveryMs ?: break
            delay(gap)
            progress.snapTo(0f)
        }
    }

    // One path is reused for every part and frame, so it must be reset before each segment.
    val partial = remember { Path() }
    val paint: Brush =
        brush ?: SolidColor(if (tint == Color.Unspecified) Color.White else tint)

    Canvas(modifier = modifier) {
        // Icon paths are authored on a 24x24 viewport.
        val scale = size.minDimension / 24f
        // Budget in path-length units, spent across parts in order: total 30 at progress 0.5 gives
        // 15, so parts of 10 and 20 draw fully and then 5.
        val drawBudget = icon.total * progress.value
        val strokeStyle =
            Stroke(
                width = stroke.toPx() / scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )

        withTransform({ scale(scale, scale, pivot = Offset.Zero) }, {
            var remaining = drawBudget
            for (i in icon.parts.indices) {
                // Once the budget is spent, the remaining parts are not drawn.
                if (remaining <= 0f) break
                val partLen = icon.lengths[i]
                partial.reset()
                icon.measures[i].getSegment(0f, minOf(partLen, remaining), partial, true)
                drawPath(path = partial, brush = paint, alpha = if (enabled) 1f else 0.38f, style = strokeStyle)
                remaining -= partLen
            }
        })
    }
}
