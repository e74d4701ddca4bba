/*
 * Runs as a WorkManager job: flushes queued events through CartoonManager, then ends in success or
 * retry depending on what CartoonStore still holds.
 */
package zw.co.localhost.tuckmein.cartoon

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Delivers the queued playback events; the run retries while any
 * events are still pending afterwards.
 */
class CartoonEventWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        CartoonManager.flushEvents(applicationContext)
        // Read after the flush; any leftover event makes WorkManager rerun this job later with
        // backoff.
        return if (CartoonStore.pendingEvents(applicationContext).isEmpty()) {
            // Delivered (or nothing was queued).
            Result.success()
        } else {
            // Undelivered — retry later.
            Result.retry()
        }
    }
}
