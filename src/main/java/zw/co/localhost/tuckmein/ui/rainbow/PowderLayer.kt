package zw.co.localhost.tuckmein.ui.rainbow

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

/** Remembers a PowderSystem for the current density and reduced-motion setting. */
@Composable
fun rememberPowderSystem(): PowderSystem {
  val density = LocalDensity.current.density
  val reduced = rememberReducedMotion()
  // A density or reduced-motion change creates a fresh system; particles still live are dropped.
  return remember(density, reduced) { PowderSystem(density, reduced) }
}

/**
 * Draws and steps the system. Runs withFrameNanos while particles are live; idle otherwise.
 */
@Composable
fun PowderLayer(system: PowderSystem, modifier: Modifier = Modifier) {
  LaunchedEffect(system, system.generation) {
    var prev = 0L
    while (system.hasLive) {
      withFrameNanos { now ->
        val dt = if (prev == 0L) (1f / 60f) else ((now - prev) / 1e9f).coerceAtMost(0.05f)
        prev = now
        system.step(dt)
        system.frame = now // trigger Canvas redraw
      }
    }
  }
  Canvas(modifier) {
    // Reading system.frame inside draw registers redraw without recomposition.
    system.frame
    with(system) { drawAll() }
  }
}
