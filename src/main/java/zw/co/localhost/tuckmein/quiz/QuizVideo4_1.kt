package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class QuizVideo4_1(val videoCenterDelegate: MutableState<Offset>) : Function1<LayoutCoordinates, Unit>
{
	override fun invoke(p1: LayoutCoordinates)
	{
		// Stores the view's center in root coordinates each time new coordinates arrive.
		setVideoCenter(videoCenterDelegate, centerInRoot(p1))
	}


}
