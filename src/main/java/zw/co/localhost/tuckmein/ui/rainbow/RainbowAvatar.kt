package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Wraps [content] in a circle that draws a full-rainbow ring once on entry, then spins it
 * continuously. Honors reduced motion (ring appears static, full circle).
 */
@Composable
fun RainbowAvatar(
    size: Dp,
    modifier: Modifier = Modifier,
    ring: Dp = 3.dp,
    content: @Composable () -> Unit,
) {
    val reducedMotion = rememberReducedMotion()
    // Starts full under reduced motion, so the ring is complete on the first frame with no
    // draw-on.
    val draw = remember { Animatable(if (reducedMotion) 1f else 0f) }

    LaunchedEffect(reducedMotion) {
        if (!reducedMotion) {
            // Sweeps the arc from nothing to a full circle in 600 ms; the key restarts this only
            // when reducedMotion changes.
            draw.animateTo(1f, tween(durationMillis = 600, easing = LinearEasing))
        }
    }

    // Read through derivedStateOf, so the draw-on's frames don't each recompose the avatar.
    val drawn by remember { derivedStateOf { draw.value >= 1f } }
    // Slow continuous spin from 0 once the draw-on completes; skipped entirely under reduced
    // motion (rotation stays 0).
    val spin = if (reducedMotion || !drawn) {
        // Both branches yield a State<Float>, so the draw block reads spin.value the same way
        // either way.
        remember { mutableFloatStateOf(0f) }
    } else {
        rememberInfiniteTransition(label = "ring").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing)),
            label = "ringRot",
        )
    }

    Box(
        modifier = modifier
            .size(size)
            .drawWithContent {
                // Content is drawn first so the ring paints over its edge.
                drawContent()
                val strokePx = ring.toPx()
                // A stroke is centred on its path, so insetting by half its width keeps the ring
                // inside the box. For example, 3.dp at density 2 is a 6 px stroke, a 3 px inset
                // and an arc 6 px smaller than the box.
                val inset = strokePx / 2f
                val center = Offset(this.size.width / 2f, this.size.height / 2f)

                // Rotation is held at 0 until the draw-on completes (the spin starts only then), so
                // the arc grows from the top (-90°) and only then starts spinning.
                rotate(degrees = spin.value, pivot = center) {
                    val brush = rainbowSweep(center)
                    drawArc(
                        brush = brush,
                        startAngle = -90f,
                        sweepAngle = draw.value * 360f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = Size(this.size.width - strokePx, this.size.height - strokePx),
                        style = Stroke(width = strokePx, cap = StrokeCap.Round),
                    )
                }
            }
            .padding(ring + 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
