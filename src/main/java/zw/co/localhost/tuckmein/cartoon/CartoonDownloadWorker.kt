/*
 * Downloads one cartoon offer as background work and tracks it through the states kept in
 * CartoonStore. enqueue schedules one unique request per offer. doWork loads the offer and skips
 * it unless it is scheduled, waiting for Wi-Fi or downloading. It then creates or reuses a partial
 * file through GallerySaver, streams the HTTP body into it, finishes the file, stores "ready" and
 * reports the result. Errors are retried until MAX_ATTEMPTS and then routed through fail. After
 * the copy, and on any error or cancellation, the code checks whether the row still exists, so
 * deleted offers leave no file and no report.
 */
package zw.co.localhost.tuckmein.cartoon

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import zw.co.localhost.tuckmein.R
import zw.co.localhost.tuckmein.net.CartoonEventBody
import zw.co.localhost.tuckmein.service.EnforcementService

class CartoonDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // An absent key reads as -1L. Whenever the store returns no offer for the id, the work
        // ends with success, so it is never retried.
        val id = inputData.getLong(KEY_ID, -1L)
        val offer = CartoonStore.get(ctx, id) ?: return@withContext Result.success()
        // Any other state, such as ready or failed, ends the run untouched, so a duplicate run
        // after completion does nothing.
        if (offer.state !in setOf(
                "scheduled",
                "waiting_wifi",
                "downloading"
            )
        ) return@withContext Result.success()

        // A missing URL cannot be fixed by retrying, so the offer is marked failed with "no_url".
        val url = offer.url ?: return@withContext fail(ctx, offer, "no_url")

        // Run as foreground work so a long download isn't stopped; a refusal is only logged.
        runCatching { setForeground(foregroundInfo(ctx, offer)) }.onFailure {
            Log.w(TAG, "setForeground refused: $it")
        }

        // A partial left by an interrupted download is reused; otherwise a new one is created.
        val reuse = offer.uri
            ?.takeIf { offer.state == "downloading" }
            ?.let { Partial(it, offer.savedToGallery == true) }
        // When GallerySaver.create returns null, the offer fails with "storage_unavailable"
        // instead of retrying.
        val part = reuse ?: GallerySaver.create(ctx, offer)
            ?: return@withContext fail(ctx, offer, "storage_unavailable")
        // Storing the new partial's uri and gallery flag together with state "downloading" is what
        // lets a later run meet the reuse condition above and resume that file.
        if (reuse == null) {
            CartoonStore.update(ctx, id) {
                it.copy(state = "downloading", uri = part.uri, savedToGallery = part.gallery)
            }
        } else {
            CartoonStore.update(ctx, id) { it.copy(state = "downloading") }
        }
        CartoonManager.report(ctx, id, CartoonEventBody("downloading"))

        try {
            // If a partial already holds 1000000 bytes, for example, the request asks for
            // "bytes=1000000-", the rest of the file.
            val resumeAt = GallerySaver.existingBytes(ctx, part)
            val req = Request.Builder().url(url).apply {
                if (resumeAt > 0) header("Range", "bytes=$resumeAt-")
            }.build()
            http.newCall(req).execute().use { resp ->
                // These codes are treated as permanent: fail instead of retrying.
                if (resp.code == 403 || resp.code == 404 || resp.code == 410) {
                    GallerySaver.discard(ctx, part)
                    return@withContext fail(ctx, offer, "http_${resp.code}")
                }
                // A resumed partial that already holds the whole file is finished as it is.
                if (resp.code == 416 && resumeAt > 0) return@use
                // Any other non-2xx code becomes an IOException, which the generic catch below
                // turns into a retry or a final failure.
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // 206 = server honoured the Range; 200 = it sent the whole file,
                // so the partial we had is stale and must not be appended to.
                val resumed = resumeAt > 0 && resp.code == 206
                val body = resp.body ?: throw IOException("empty body")
                GallerySaver.openOut(ctx, part, append = resumed).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            // Stopping is checked once per 256 KiB chunk. Throwing
                            // CancellationException sends it down the cancellation path, so it is
                            // never counted as a failed attempt.
                            if (isStopped) throw CancellationException("stopped")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                        }
                    }
                }
            }

            val finalUri = GallerySaver.finish(ctx, part)
            // A null result from update means the row no longer exists.
            val done = CartoonStore.update(ctx, id) { it.copy(state = "ready", uri = finalUri) }
            if (done == null) {
                // The row was deleted while downloading: remove the file just
                // written and report nothing.
                CartoonManager.deletePhoneCopy(ctx, finalUri)
                return@withContext Result.success()
            }
            CartoonManager.report(ctx, id, CartoonEventBody("ready", savedToGallery = part.gallery))
            CartoonManager.notifyReady(ctx, done)
            Result.success()
        } catch (e: CancellationException) {
            // Cancelled, not failed: if the row is gone, discard the partial file.
            if (CartoonStore.get(ctx, id) == null) GallerySaver.discard(ctx, part)
            // Rethrowing keeps the run cancelled instead of reporting success or failure.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "cartoon $id download failed (attempt $runAttemptCount): $e")
            // The row was deleted meanwhile: clean up the partial and neither
            // retry nor report anything.
            if (CartoonStore.get(ctx, id) == null) {
                GallerySaver.discard(ctx, part)
                return@withContext Result.success()
            }
            // runAttemptCount starts at 0, so runs 0 through 7 retry with exponential backoff (30
            // s, then 60 s, 120 s, …), and the run with count 8 fails for good.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry()
            else {
                GallerySaver.discard(ctx, part) // the next attempt must start clean
                // The message is cut to 150 characters here, and fail caps the whole error at 200.
                fail(ctx, offer, "${e.javaClass.simpleName}: ${e.message.orEmpty().take(150)}")
            }
        }
    }

    private fun fail(ctx: Context, offer: CartoonLocal, error: String): Result {
        // The uri is cleared so a failed row refers to no file.
        CartoonStore.update(ctx, offer.id) { it.copy(state = "failed", uri = null) }
        CartoonManager.report(ctx, offer.id, CartoonEventBody("failed", error = error.take(200)))
        return Result.failure()
    }

    private fun foregroundInfo(ctx: Context, offer: CartoonLocal): ForegroundInfo {
        EnforcementService.ensureChannel(ctx)
        // The notification posts on the enforcement channel, which ensureChannel is called to set
        // up first.
        val n = NotificationCompat.Builder(ctx, "tuckmein.enforcement")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Getting your cartoon ready…")
            .setContentText(offer.title)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Notification id derived from the offer id within a fixed range.
        val notifId = (offer.id % 255).toInt() + 21504
        // From Android Q on, the foreground info also carries the data-sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(notifId, n)
    }

    companion object {
        private const val TAG = "CartoonDownload"
        private const val KEY_ID = "offerId"
        private const val MAX_ATTEMPTS = 8

        /**
         * One client is built lazily and shared by every run of this worker.
         */
        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        fun workName(id: Long) = "tuckmein_cartoon_dl_$id"

        /**
         * The offer's forced flag chooses the network constraint, and delayMs postpones the first
         * run.
         */
        fun enqueue(context: Context, offer: CartoonLocal, delayMs: Long) {
            val req = OneTimeWorkRequestBuilder<CartoonDownloadWorker>()
                .setInputData(workDataOf(KEY_ID to offer.id))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            // Forced downloads may use any connection; voluntary ones
                            // wait for an unmetered network.
                            if (offer.forced) NetworkType.CONNECTED else NetworkType.UNMETERED
                        )
                        .build()
                )
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS,
                )
                .build()
            // With KEEP, a request already queued or running under this offer's name stays in
            // place and the new one is dropped.
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(offer.id), ExistingWorkPolicy.KEEP, req,
            )
        }
    }
}
