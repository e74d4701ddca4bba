package zw.co.localhost.tuckmein.quiz

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.util.Settings

/**
 * Flushes completed-attempt results through QuizOutbox. Retries until no attempts are pending.
 */
class QuizUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Success rather than retry, so an unpaired device does not keep rescheduling this work.
        if (!Settings.isPaired(applicationContext)) return Result.success()
        QuizOutbox.flush(applicationContext)
        // If anything is still pending (offline / server down), retry later.
        val pending = ScheduleStore.get(applicationContext).quizDao().pendingAttempts()
        // Pending is read after the flush, so any attempt still unsent makes WorkManager retry
        // with backoff.
        return if (pending.isEmpty()) Result.success() else Result.retry()
    }
}
