package zw.co.localhost.tuckmein.cartoon

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import zw.co.localhost.tuckmein.net.CartoonEventBody

@RunWith(RobolectricTestRunner::class)
class CartoonActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val file by lazy { File(ctx.filesDir, "7.mp4") }

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        file.writeBytes(byteArrayOf(1, 2, 3))
        // As downloaded into the app's private files: no Gallery copy.
        CartoonStore.put(
            ctx,
            CartoonLocal(7, "Toons", false, "now", null, null, null, null, state = "ready", uri = file.path, savedToGallery = false),
        )
    }

    private fun events() = CartoonStore.pendingEvents(ctx).map { it.body }

    private fun launch(mode: String, block: () -> Unit) =
        ActivityScenario.launch<CartoonActivity>(CartoonManager.intent(ctx, 7, mode)).use { block() }

    /** The player's VideoView, whose listeners Robolectric's ShadowVideoView holds. */
    private fun video(): ShadowVideoView {
        fun View.find(): VideoView? = this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
        var view: VideoView? = null
        val scenario = ActivityScenario.launch<CartoonActivity>(CartoonManager.intent(ctx, 7, "player"))
        rule.waitForIdle()
        scenario.onActivity { view = it.window.decorView.find() }
        return shadowOf(view!!)
    }

    @Test fun yesReportsPlayingAndShowsThePlayer() = launch("prompt") {
        rule.onNodeWithText("Yes, play it!").performClick()
        rule.onNodeWithContentDescription("Volume").assertExists()
        assertEquals(listOf(CartoonEventBody("playing", response = "yes")), events())
    }

    @Test fun notNowReportsDeclinedAndStoresIt() = launch("prompt") {
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("No problem — it'll be here whenever you're ready.").assertExists()
        assertEquals("declined", CartoonStore.get(ctx, 7)?.state)
        assertEquals(false, CartoonStore.get(ctx, 7)?.savedToGallery)
        assertEquals(listOf(CartoonEventBody("declined", response = "no")), events())
    }

    @Test fun watchingToTheEndStoresWatchedAndReportsCompleted() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val mp = MediaPlayer().apply { setDataSource("clip"); prepare() }
        val video = video()
        assertEquals(file.path, video.videoPath)
        video.onPreparedListener.onPrepared(mp)
        video.onCompletionListener.onCompletion(mp)
        rule.onNodeWithText("All done! 🌈").assertExists()

        val offer = CartoonStore.get(ctx, 7)!!
        // The phone copy is deleted once watched, so the record ends as removed.
        assertEquals(listOf("removed", "60000", "true"), listOf(offer.state, "${offer.watchedMs}", "${offer.completed}"))
        assertFalse(file.exists())
        assertEquals(
            listOf(
                CartoonEventBody("playing"),
                CartoonEventBody("watched", durationMs = 60_000, watchedMs = 60_000, completed = true, exits = 0),
                CartoonEventBody("removed"),
            ),
            events(),
        )
    }

    @Test fun anUnplayableFileMarksTheOfferRemoved() {
        video().onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        rule.onNodeWithText("This cartoon isn't on the phone any more.").assertExists()
        assertEquals("removed", CartoonStore.get(ctx, 7)?.state)
        assertEquals(listOf(CartoonEventBody("removed", error = "playback_error")), events())
    }
}
