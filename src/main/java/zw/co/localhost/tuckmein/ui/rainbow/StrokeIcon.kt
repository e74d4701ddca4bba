package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/**
 * A small icon drawn as one or more stroke paths, together with the measured
 * length of each part and their total, so it can be drawn along its paths.
 */
internal class StrokeIcon private constructor(build: List<Path.() -> Unit>) {
    internal val parts: List<Path> = build.map { Path().apply(it) }
    /**
     * forceClosed = false measures only the segments actually drawn, so open parts like the arrow
     * shaft get no extra closing edge in their length.
     */
    internal val measures: List<PathMeasure> = parts.map { PathMeasure().apply { setPath(it, forceClosed = false) } }
    internal val lengths: FloatArray = measures.map { it.length }.toFloatArray()
    /**
     * For close, each diagonal is 12·√2 ≈ 16.97, so the total is ≈ 33.94.
     */
    internal val total: Float = lengths.sum()

    companion object {
        // Arrow to the right.
        val send = StrokeIcon(
            listOf(
                @Suppress("ktlint:standard:indent")
                { moveTo(3f, 12f); lineTo(20f, 12f) },
                @Suppress("ktlint:standard:indent")
                { moveTo(13f, 5f); lineTo(20f, 12f); lineTo(13f, 19f) },
            )
        )

        // Checkmark.
        val Check = StrokeIcon(
            listOf(
                @Suppress("ktlint:standard:indent")
                { moveTo(5f, 12.5f); lineTo(10f, 17.5f); lineTo(19.5f, 7f) },
            )
        )

        // X.
        val close = StrokeIcon(
            listOf(
                @Suppress("ktlint:standard:indent")
                { moveTo(6f, 6f); lineTo(18f, 18f) },
                @Suppress("ktlint:standard:indent")
                { moveTo(18f, 6f); lineTo(6f, 18f) },
            )
        )

        // Play-button triangle.
        val play = StrokeIcon(
            listOf(
                @Suppress("ktlint:standard:indent")
                { moveTo(8f, 5f); lineTo(19f, 12f); lineTo(8f, 19f); close() },
            )
        )

        // Speaker outline, shared by the volume icons below.
        private val speaker: Path.() -> Unit = { moveTo(4f, 9f); lineTo(8f, 9f); lineTo(13f, 5f); lineTo(13f, 19f); lineTo(8f, 15f); lineTo(4f, 15f); close() }
        private val waveNear: Path.() -> Unit = { moveTo(16f, 9f); quadraticBezierTo(18.5f, 12f, 16f, 15f) }
        private val waveFar: Path.() -> Unit = { moveTo(18.5f, 6f); quadraticBezierTo(23f, 12f, 18.5f, 18f) }

        // Muted speaker (no waves), low volume (one wave), full volume (two waves).
        val volumeX = StrokeIcon(listOf(speaker))
        val volumeLow = StrokeIcon(listOf(speaker, waveNear))
        val volume = StrokeIcon(listOf(speaker, waveNear, waveFar))

        // Four-pointed sparkle.
        val Sparkle = StrokeIcon(
            listOf(
                @Suppress("ktlint:standard:indent")
                {
                    moveTo(12f, 2f)
                    // The control point at the centre bends each side inward. The fourth curve
                    // ends at the start point, so no close() is needed.
                    quadraticBezierTo(12f, 12f, 22f, 12f)
                    quadraticBezierTo(12f, 12f, 12f, 22f)
                    quadraticBezierTo(12f, 12f, 2f, 12f)
                    quadraticBezierTo(12f, 12f, 12f, 2f)
                },
            )
        )

        // 5-pointed star.
        val Star = StrokeIcon(
            listOf(
                @Suppress("ktlint:standard:indent")
                {
                    val cx = 12f
                    val cy = 12.5f
                    val outer: Float = 10f
                    val inner: Float = 4.3f
                    // Closed outline of 10 points alternating outer / inner
                    // radius, starting at the top.
                    repeat(10) { i ->
                        val r: Float = if (i % 2 == 0) outer else inner
                        // Angles step by 36° from -90°. Screen y grows downward, so -90° is the
                        // top point: i = 0 gives (12, 2.5).
                        val angle = Math.toRadians((-90 + i * 36).toDouble())
                        val x = cx + r * kotlin.math.cos(angle).toFloat()
                        val y = cy + r * kotlin.math.sin(angle).toFloat()
                        if (i == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    // Adds the edge from the last inner point back to the top, so it is both drawn
                    // and counted in the length.
                    close()
                },
            )
        )
    }
}
