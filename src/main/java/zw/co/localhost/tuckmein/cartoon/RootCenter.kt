/*
 * Layout callback that writes the node's center, in its own local pixel coordinates, into shared
 * Compose state.
 */
package zw.co.localhost.tuckmein.cartoon

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

private class RootCenter(
    private val center: MutableState<Offset>,
) : (LayoutCoordinates) -> Unit {
    // Stores the midpoint of the laid-out node.
    override fun invoke(coordinates: LayoutCoordinates) {
        // Dividing by 2f keeps fractions, so a 301×200 node yields Offset(150.5, 100).
        center.value = Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
    }
}
