package zw.co.localhost.tuckmein.quiz

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Background cache fill: downloads pending quiz media and retries on failure. */
class QuizMediaWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Any false from downloadPending asks WorkManager to rerun the whole job later with backoff.
     */
    override suspend fun doWork(): Result =
        if (QuizMediaCache.downloadPending(applicationContext)) Result.success() else Result.retry()
}
