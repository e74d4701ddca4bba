package zw.co.localhost.tuckmein.quiz

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.squareup.moshi.JsonAdapter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException

import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.QuizAttemptBody
import zw.co.localhost.tuckmein.net.TuckMeInApi
import zw.co.localhost.tuckmein.schedule.QuizAttemptOutboxEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.util.Settings

/**
 * Durable, ordered queue for quiz attempts the phone has produced and the
 * dashboard has not yet acknowledged. Rows live in Room and are uploaded in
 * ascending [QuizAttemptOutboxEntity.seq] order, driven by the
 * network-constrained [QuizUploadWorker].
 */
object QuizOutbox {

    private const val TAG = "QuizOutbox"
    private const val UPLOAD_WORK = "tuckmein_quiz_upload"

    /**
     * Only one drain runs at a time, so two flushes can't post the same pending row.
     */
    private val mutex = Mutex()
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * serializeNulls writes null fields as explicit JSON nulls instead of leaving them out.
     */
    private val adapter: JsonAdapter<QuizAttemptBody> by lazy {
        Api.moshi
            .adapter(QuizAttemptBody::class.java)
            .serializeNulls()
    }

    const val STATUS_IN_PROGRESS: String = "in_progress"
    const val STATUS_COMPLETED: String = "completed"
    const val STATUS_DISMISSED: String = "dismissed"

    /**
     * Serialises our own writes so the status check and the upsert for a
     * `clientId` happen atomically.
     */
    private val writeLock = Mutex()

    /**
     * Enqueue [body] only if the stored row for its `clientId` is absent or
     * still `in_progress`. A `completed` / `dismissed` row is final, so [body]
     * is dropped in that case.
     *
     * @return true when the attempt was enqueued, false when it was dropped
     *   against an already-stored terminal.
     */
    suspend fun write(context: Context, body: QuizAttemptBody): Boolean {
        return writeLock.withLock {
            val dao = ScheduleStore.get(context).quizDao()
            val existing = dao.attempt(body.clientId)
            if (existing == null || existing.status == STATUS_IN_PROGRESS) {
                // Each upsert takes a new seq, so rewriting an in_progress attempt moves it behind
                // every other queued row. A null finishedAtMs is stored as 0, while bodyJson keeps
                // it as null.
                dao.upsertAttempt(
                    QuizAttemptOutboxEntity(
                        clientId = body.clientId,
                        assignmentId = body.assignmentId,
                        status = body.status,
                        startedAtMs = body.startedAtMs,
                        finishedAtMs = body.finishedAtMs ?: 0L,
                        passed = body.passed,
                        bodyJson = adapter.toJson(body),
                        // Next position in upload order: MAX(seq)+1 over the table.
                        seq = (dao.maxSeq() ?: 0L) + 1,
                        uploaded = false,
                    )
                )
                true
            } else {
                false
            }
        }
    }

    /**
     * Drain the queue against the dashboard in `seq` order. Safe to call
     * repeatedly. A permanently rejected (4xx other than 408/429) item is marked
     * uploaded so it can't wedge the queue; any other failure stops the drain.
     */
    suspend fun flush(context: Context, api: TuckMeInApi = Api.client(context)) {
        mutex.withLock {
            // When unpaired, nothing is uploaded or pruned, and withLock still releases the mutex.
            if (!Settings.isPaired(context)) return
            val dao = ScheduleStore.get(context).quizDao()
            for (item in dao.pendingAttempts()) {
                try {
                    api.postQuizAttempt(
                        item.bodyJson.toRequestBody(json)
                    )
                    // The row is marked only after the POST returns, so a crash in between sends
                    // the attempt again on the next flush. The seq that was sent goes with the
                    // clientId. write() holds a different lock, so the row may have been rewritten
                    // with a higher seq while the POST was in flight.
                    dao.markUploaded(item.clientId, item.seq)
                } catch (e: HttpException) {
                    val code = e.code()
                    if (code in 400..499 && code != 408 && code != 429) {
                        // Non-transient rejection: it can never succeed, so
                        // drop it rather than blocking every attempt behind it.
                        Log.w(TAG, "dropping attempt ${item.clientId}: HTTP $code")
                        dao.markUploaded(item.clientId, item.seq)
                    } else {
                        Log.w(TAG, "attempt upload failed: $e")
                        // 5xx, 408 and 429 stop the drain here, and this item stays first in line
                        // for the next flush.
                        break
                    }
                } catch (e: Exception) {
                    // Transport failure: ordering means everything after waits too.
                    Log.w(TAG, "attempt upload failed: $e")
                    break
                }
            }
            // Prune uploaded rows older than 14 days.
            val pruneBeforeMs = System.currentTimeMillis() - 1209600000L
            // This runs even after a break, so old uploaded rows are pruned while later items are
            // still pending.
            dao.pruneUploaded(pruneBeforeMs)
        }
    }

    /** Ask WorkManager to deliver anything pending, once the network is up. */
    fun enqueueUpload(context: Context) {
        val req = OneTimeWorkRequest.Builder(QuizUploadWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // APPEND_OR_REPLACE queues behind a running upload, and replaces a chain that failed or
        // was cancelled so new work isn't blocked by it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UPLOAD_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            req,
        )
    }
}
