package zw.co.localhost.tuckmein.cartoon

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.localhost.tuckmein.net.CartoonDto
import zw.co.localhost.tuckmein.net.CartoonEventBody
import zw.co.localhost.tuckmein.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class CartoonWorkTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        BackendStandIn.start()
    }

    @After fun tearDown() {
        BackendStandIn.reset()
        BackendStandIn.stop()
    }

    private fun download(id: Long) = runBlocking {
        TestListenableWorkerBuilder<CartoonDownloadWorker>(ctx, workDataOf("offerId" to id)).build().doWork()
    }

    private fun flush() = runBlocking { TestListenableWorkerBuilder<CartoonEventWorker>(ctx).build().doWork() }

    private fun states() = CartoonStore.pendingEvents(ctx).map { it.body.state }

    @Test fun pulledCartoonIsDownloadedMarkedReadyAndAnnounced() {
        val bytes = ByteArray(3000) { it.toByte() }
        CartoonManager.sync(ctx, listOf(CartoonDto(4, "Toons", url = BackendStandIn.addMedia("toons.mp4", bytes))))
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(CartoonDownloadWorker.workName(4)).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // Android 10+ writes into MediaStore; the shadow resolver hands out .../1 for the first insert.
        val uri = Uri.parse("${MediaStore.Video.Media.getContentUri("external_primary")}/1")
        val out = ByteArrayOutputStream().also { shadowOf(ctx.contentResolver).registerOutputStream(uri, it) }

        assertEquals(Result.success(), download(4))
        assertArrayEquals(bytes, out.toByteArray())
        val offer = CartoonStore.get(ctx, 4)!!
        assertEquals("ready" to uri.toString(), offer.state to offer.uri)
        assertEquals(listOf("waiting_wifi", "downloading", "ready"), states())
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("🎬 Your cartoon 'Toons' is ready!", shown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun serverErrorIsRetriedButA404FailsForGood() {
        CartoonManager.sync(ctx, listOf(CartoonDto(5, "Gone", url = "http://127.0.0.1:8787/media/gone.mp4")))
        BackendStandIn.failWith("/media/", 503)
        assertEquals(Result.retry(), download(5))
        assertEquals("downloading", CartoonStore.get(ctx, 5)?.state)

        BackendStandIn.failWith("/media/", null)
        assertEquals(Result.failure(), download(5))
        val offer = CartoonStore.get(ctx, 5)!!
        assertEquals("failed" to null, offer.state to offer.uri)
        assertEquals("http_404", CartoonStore.pendingEvents(ctx).last().body.error)
    }

    @Test fun eventsQueuedWhileTheStandInIsDownAreFlushedInOrderLater() {
        BackendStandIn.stop()
        CartoonManager.report(ctx, 9, CartoonEventBody("scheduled"))
        CartoonManager.report(ctx, 5, CartoonEventBody("waiting_wifi"))
        CartoonManager.report(ctx, 5, CartoonEventBody("ready", savedToGallery = true))
        assertEquals(Result.retry(), flush())
        assertEquals(3, states().size)

        BackendStandIn.start()
        // A 4xx the server will never take is dropped instead of holding up the rest.
        BackendStandIn.failWith("/api/cartoons/9/", 404)
        assertEquals(Result.success(), flush())
        assertEquals(
            listOf(
                """{"offerId":5,"state":"waiting_wifi"}""",
                """{"offerId":5,"state":"ready","savedToGallery":true}""",
            ),
            BackendStandIn.uploads("cartoon_event"),
        )
        assertEquals(emptyList<String>(), states())
    }

    @Test fun anOfferTheServerDropsIsRemoved() {
        val file = File(ctx.filesDir, "6.mp4").apply { writeBytes(byteArrayOf(1, 2)) }
        CartoonStore.put(ctx, CartoonLocal(6, "Old", false, "now", null, null, null, null, state = "ready", uri = file.path))
        CartoonManager.sync(ctx, emptyList())
        assertFalse(file.exists())
        assertNull(CartoonStore.get(ctx, 6))
        assertEquals(listOf("removed"), states())
    }
}
