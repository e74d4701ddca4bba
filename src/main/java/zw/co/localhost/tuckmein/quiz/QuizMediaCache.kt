package zw.co.localhost.tuckmein.quiz

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import zw.co.localhost.tuckmein.schedule.QuizAssignmentEntity
import zw.co.localhost.tuckmein.schedule.QuizMediaEntity
import zw.co.localhost.tuckmein.schedule.ScheduleStore

/**
 * The local store of the images/videos referenced by assigned quizzes, which
 * are downloaded in the background by [QuizMediaWorker].
 *
 * Files live under `filesDir/quiz_media/<mediaId>`, keyed by content id rather
 * than URL.
 */
object QuizMediaCache {

    private const val TAG = "QuizMediaCache"
    private const val DIR = "quiz_media"

    /** Give up on a media after this many failed attempts. */
    const val MAX_TRIES = 3

    private val http: OkHttpClient by lazy { OkHttpClient() }

    /** The persistent file for a media (may not exist yet). */
    fun fileFor(context: Context, mediaId: Long): File =
        File(File(context.filesDir, DIR), mediaId.toString())

    /**
     * Register every media referenced by the assigned quizzes as pending so the
     * worker downloads it, and drop records no longer referenced, deleting their
     * files.
     */
    suspend fun reconcile(context: Context, assignments: List<QuizAssignmentEntity>) {
        val dao = ScheduleStore.get(context).quizDao()

        // If several assignments reference the same mediaId, the last one seen sets its URL.
        val keep = LinkedHashMap<Long, QuizMediaRef>() // mediaId -> latest ref
        assignments.forEach { a ->
            val graph = QuizGraphParser.parse(a.graphJson) ?: return@forEach
            graph.nodes.forEach { n -> n.media.forEach { m ->
                // Skip a media without a URL: there is nothing to download.
                if (!m.url.isNullOrBlank()) keep[m.mediaId] = m
            } }
        }

        val existing = dao.media().associateBy { it.mediaId }
        keep.forEach { (id, ref) ->
            val current = existing[id]
            // A new row whose file is already on disk starts as ready, with no download.
            val hasFile = fileFor(context, id).exists()
            when {
                // New media: pending (or already usable if the file exists).
                current == null -> dao.upsertMedia(
                    QuizMediaEntity(
                        id, ref.type, ref.url!!, if (hasFile) "ready" else "pending",
                    ),
                )
                // Ready but the file is missing: re-fetch.
                current.state == "ready" && !hasFile ->
                    dao.upsertMedia(current.copy(url = ref.url!!, state = "pending", tries = 0))
                // Given up, but the URL has changed: reset so it downloads again.
                current.state == "failed" && current.url != ref.url ->
                    dao.upsertMedia(current.copy(url = ref.url!!, state = "pending", tries = 0))
                // URL changed: update it.
                current.url != ref.url ->
                    dao.upsertMedia(current.copy(url = ref.url!!))
                else -> Unit // unchanged
            }
        }
        // An empty list is never passed here. When no quiz references any media, the single id -1
        // is passed instead, so only a row with that id would survive.
        dao.deleteMediaExcept(keep.keys.toList().ifEmpty { listOf(-1L) })

        // Garbage-collect files for media no longer referenced by any quiz.
        File(context.filesDir, DIR).listFiles()?.forEach { f ->
            val id = f.name.toLongOrNull()
            // Non-numeric names, such as leftover `.part` files, are deleted too.
            if (id == null || id !in keep) f.delete()
        }
    }

    /**
     * Download every pending media; on success mark it ready, on failure bump
     * its tries and mark failed at [MAX_TRIES]. Files land under their mediaId.
     *
     * @return true if every pending media ended up ready.
     */
    suspend fun downloadPending(context: Context): Boolean = withContext(Dispatchers.IO) {
        val dao = ScheduleStore.get(context).quizDao()
        var allReady = true
        dao.media().forEach { row ->
            // Only pending rows are downloaded here.
            if (row.state != "pending") return@forEach
            // A thrown network or IO error counts as one failed try, the same as a non-2xx
            // response.
            val ok = runCatching { download(context, row) }.getOrDefault(false)
            if (ok) {
                dao.upsertMedia(row.copy(state = "ready", tries = 0))
            } else {
                val tries = row.tries + 1
                // With MAX_TRIES = 3, tries go 1 and 2 while still pending, and reach 3 as failed.
                val state = if (tries >= MAX_TRIES) "failed" else "pending"
                dao.upsertMedia(row.copy(tries = tries, state = state))
                // A row that has just become failed leaves allReady unchanged, so the result is
                // false only while some row is still pending a retry.
                if (state == "pending") allReady = false
            }
        }
        allReady
    }

    private fun download(context: Context, row: QuizMediaEntity): Boolean {
        val dest = fileFor(context, row.mediaId)
        dest.parentFile?.mkdirs()
        // The body is written to a `.part` file and renamed at the end, so a half-written download
        // never sits at the final path, which the rest of this object treats as a usable file.
        val tmp = File(dest.parentFile, "${row.mediaId}.part")
        val request = Request.Builder().url(row.url).build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val body = resp.body ?: return false
            tmp.outputStream().use { body.byteStream().copyTo(it) }
        }
        return tmp.renameTo(dest)
    }

    /**
     * True when nothing this quiz's graph needs is still `pending`, i.e. it can
     * enter now off whatever is in the cache.
     */
    suspend fun isSettled(context: Context, graph: QuizGraph): Boolean {
        val ids = graph.nodes.flatMap { n -> n.media.map { it.mediaId } }.distinct()
        if (ids.isEmpty()) return true
        val dao = ScheduleStore.get(context).quizDao()
        val states = dao.mediaByIds(ids).associateBy { it.mediaId }
        // Ids with no row count as settled, as do ids that are ready, failed or consumed.
        return ids.none { states[it]?.state == "pending" }
    }

    /**
     * Mark a quiz's media done (state `consumed`) and delete its files.
     */
    suspend fun markConsumed(context: Context, mediaIds: Collection<Long>) {
        if (mediaIds.isEmpty()) return
        val dao = ScheduleStore.get(context).quizDao()
        // Files are deleted even for ids that have no row.
        mediaIds.forEach { fileFor(context, it).delete() }
        dao.mediaByIds(mediaIds.toList()).forEach { dao.upsertMedia(it.copy(state = "consumed", tries = 0)) }
    }

    /**
     * If any of this quiz's media is `consumed`, flip it back to `pending` so the
     * worker downloads it again.
     *
     * @return true if any media was revived.
     */
    suspend fun reviveConsumed(context: Context, graph: QuizGraph): Boolean {
        val ids = graph.nodes.flatMap { n -> n.media.map { it.mediaId } }.distinct()
        if (ids.isEmpty()) return false
        val dao = ScheduleStore.get(context).quizDao()
        val revived = dao.mediaByIds(ids).filter { it.state == "consumed" }
        revived.forEach { dao.upsertMedia(it.copy(state = "pending", tries = 0)) }
        // Wake the worker at once to pull the revived media.
        if (revived.isNotEmpty()) enqueueDownloads(context)
        return revived.isNotEmpty()
    }

    /** Kick a one-shot download now. */
    fun enqueueDownloads(context: Context) {
        val work = OneTimeWorkRequest.Builder(QuizMediaWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With KEEP, a request is dropped while work under this name is still queued or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "tuckmein_quiz_media",
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
