package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * A small, allocation-free (per frame) CPU particle system drawn on a single Canvas. Particles are
 * struct-of-arrays float buffers; nothing is allocated during [step] or [drawAll].
 *
 * Two kinds are spawned by [burst]:
 * - small colour puffs flung in a wide, mostly upward fan that then fall under gravity and fade;
 * - a few larger, stationary colour clouds that grow and fade.
 */
class PowderSystem(
  private val density: Float,
  private val reduced: Boolean, // reduced motion: nothing spawns
) {
  // --- pooled particle buffers (capacity cap) ---
  private val cap = 120
  private val px = FloatArray(cap)
  private val py = FloatArray(cap)
  private val vx = FloatArray(cap)
  private val vy = FloatArray(cap)
  private val age = FloatArray(cap)
  private val life = FloatArray(cap) // <= 0 means dead/free
  private val rad = FloatArray(cap)
  private val col = IntArray(cap) // packed ARGB

  // --- cloud puff buffers ---
  private val cloudCap = 9
  private val cx = FloatArray(cloudCap)
  private val cy = FloatArray(cloudCap)
  private val cAge = FloatArray(cloudCap)
  private val cLife = FloatArray(cloudCap)
  private val cRad = FloatArray(cloudCap)
  private val cCol = IntArray(cloudCap)

  // Bumped by every burst so PowderLayer's LaunchedEffect(generation) restarts its
  // withFrameNanos loop, which stops once nothing is live.
  internal var generation by mutableIntStateOf(0)

  // Time of the last stepped frame; written each frame so the Canvas redraws.
  internal var frame by mutableLongStateOf(0L)

  internal val hasLive: Boolean
    get() = life.any { it > 0f } || cLife.any { it > 0f }

  // A wide fan of colour puffs plus a few larger background clouds. [poof] dissolves in place:
  // every puff drifts off in any direction. [jitter] scatters the puffs' start points around origin.
  fun burst(
    origin: Offset,
    count: Int = Random.nextInt(28, 41),
    colors: List<Color> = rainbowColors,
    big: Boolean = false,
    poof: Boolean = false,
    jitter: Boolean = false,
  ) {
    // Returning before the generation bump means no frame loop starts.
    if (reduced) return
    val cols = colors.map { it.toArgb() }
    var placed = 0
    for (i in 0 until cap) {
      if (placed >= count) break
      // Only free slots are reused; with the pool full, fewer than count puffs spawn and the rest
      // are dropped.
      if (life[i] > 0f) continue
      // radial, biased upward with a little sideways spread
      val roll = Random.nextFloat()
      val angle =
        if (poof || roll < 0.20f) Random.nextFloat() * 2f * PI.toFloat() // a few drift in all directions
        else {
          // the rest: a wide upward arc
          val base = -PI.toFloat() / 2f
          // Centred on straight up (negative y), spanning 1.3π: from -1.15π to +0.15π radians.
          base + (Random.nextFloat() - 0.5f) * PI.toFloat() * 1.3f
        }
      // 110 to 410 px/s at density 1; big bursts are 1.35 times faster.
      val speed = (110f + Random.nextFloat() * 300f) * density * (if (big) 1.35f else 1f)
      val spread = if (jitter) 24f * density else 0f
      px[i] = origin.x + (Random.nextFloat() - 0.5f) * spread
      py[i] = origin.y + (Random.nextFloat() - 0.5f) * spread
      vx[i] = cos(angle) * speed
      vy[i] = sin(angle) * speed
      age[i] = 0f
      life[i] = 0.7f + Random.nextFloat() * 0.4f
      rad[i] = (2f + Random.nextFloat() * 4f) * density
      // An empty colors list throws once a slot is filled, because Random.nextInt(0) rejects a
      // zero bound.
      col[i] = cols[Random.nextInt(cols.size)]
      placed++
    }
    // 2-3 larger background clouds (3 when big)
    var extra = if (big) 3 else Random.nextInt(2, 4)
    var e = 0
    while (e < cloudCap && extra > 0) {
      if (cLife[e] > 0f) {
        e++
        continue
      }
      cx[e] = origin.x + (Random.nextFloat() - 0.5f) * 14f * density
      cy[e] = origin.y + (Random.nextFloat() - 0.5f) * 14f * density
      cAge[e] = 0f
      cLife[e] = 0.6f
      cRad[e] = (if (big) 40f else 26f) * density
      cCol[e] = cols[Random.nextInt(cols.size)]
      e++
      extra--
    }
    // Bumped even when no slot was free, so the frame loop restarts regardless.
    generation++
  }

  // Advances all live particles and clouds by dt seconds.
  internal fun step(dt: Float) {
    // Drag is 0.9 per 1/60 s, raised to the frame's length so decay doesn't depend on frame rate:
    // dt = 1/30 gives 0.81.
    val drag = 0.9f.pow(60f * dt)
    val gravity = 260f * density
    for (i in 0 until cap) {
      if (life[i] <= 0f) continue
      age[i] += dt
      if (age[i] >= life[i]) {
        life[i] = 0f
        continue
      }
      vx[i] *= drag
      // Gravity adds to vy because positive y is downward on the Canvas.
      vy[i] = vy[i] * drag + gravity * dt // heaviness: falls after the initial fling
      px[i] += vx[i] * dt
      py[i] += vy[i] * dt
    }
    // cloud puffs: no motion, they only age out
    for (i in 0 until cloudCap) {
      if (cLife[i] <= 0f) continue
      cAge[i] += dt
      if (cAge[i] >= cLife[i]) cLife[i] = 0f
    }
  }

  internal fun DrawScope.drawAll() {
    // Soft clouds: grow while they fade.
    for (i in 0 until cloudCap) {
      if (cLife[i] <= 0f) continue
      // t stays within [0, 1) because step zeroes expired clouds: radius grows from 0.4 to 1.6 of
      // cRad as alpha falls from 0.26 to 0.
      val t = cAge[i] / cLife[i]
      val r = cRad[i] * (0.4f + 1.2f * t)
      val a = 0.26f * (1f - t)
      val c = Color(cCol[i])
      drawCircle(c.copy(alpha = a * 0.6f), r, Offset(cx[i], cy[i]))
      drawCircle(c.copy(alpha = a), r * 0.65f, Offset(cx[i], cy[i]))
    }
    // Drifting colour puffs: fade as they age, never grow large.
    for (i in 0 until cap) {
      if (life[i] <= 0f) continue
      val t = age[i] / life[i]
      val a = (1f - t) * 0.9f
      val c = Color(col[i])
      // faint halo + solid core for a dusty feel
      drawCircle(c.copy(alpha = a * 0.3f), rad[i] * 1.9f, Offset(px[i], py[i]))
      drawCircle(c.copy(alpha = a), rad[i], Offset(px[i], py[i]))
    }
  }
}
