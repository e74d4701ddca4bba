/*
 * Layout callback that writes a node's centre, in root coordinates, into shared offset state each
 * time layout reports it.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class QuizVideoCenterRecorder(val videoCenter: MutableState<Offset>) : Function1<LayoutCoordinates, Unit>
{
	override fun invoke(coordinates: LayoutCoordinates)
	{
		setVideoCenter(videoCenter, centerInRoot(coordinates))
	}


}
