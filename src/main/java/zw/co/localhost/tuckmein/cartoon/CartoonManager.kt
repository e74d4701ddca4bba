package zw.co.localhost.tuckmein.cartoon

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import retrofit2.HttpException
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.CartoonDto
import zw.co.localhost.tuckmein.net.CartoonEventBody
import zw.co.localhost.tuckmein.prompt.Assistant
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.prompt.PromptVisibility

/**
 * Orchestrates the cartoon offer lifecycle on the phone:
 *  - sync: persist server offers, enqueue downloads, clean up offers the server dropped.
 *  - tick: mark due offers as waiting for Wi-Fi and auto-open a ready cartoon
 *    when the phone is unlocked.
 *  - events: queue state reports and send them to the server.
 */
object CartoonManager {

    private const val TAG = "CartoonManager"
    private const val NOTIF_BASE = 21_248

    /** Offer states that need no further download. */
    private val terminal = setOf("watched", "removed")

    @Volatile var activityVisible: Boolean = false
    @Volatile var phoneLocked: Boolean = false

    fun sync(context: Context, dtos: List<CartoonDto>) {
        val now = System.currentTimeMillis()
        dtos.forEach { dto ->
            val runAtMs = parseIso(dto.runAt)
            val existing = CartoonStore.get(context, dto.id)
            // An existing offer keeps its local state, enqueued, uri and reported fields. Only
            // server fields are overwritten.
            val offer = (existing ?: CartoonLocal(
                id = dto.id, title = dto.title, forced = dto.forced, trigger = dto.trigger,
                runAtMs = runAtMs, url = dto.url, sizeBytes = dto.sizeBytes,
                contentType = dto.contentType,
            )).copy(
                title = dto.title,
                forced = dto.forced,
                trigger = dto.trigger,
                runAtMs = runAtMs,
                url = dto.url,
                sizeBytes = dto.sizeBytes,
                contentType = dto.contentType,
            )
            // Stored before the skips so even terminal offers get fresh server metadata.
            CartoonStore.put(context, offer)
            if (offer.state in terminal) return@forEach
            if (offer.enqueued || offer.url.isNullOrBlank()) return@forEach
            if (offer.state != "scheduled") return@forEach
            // Only "once" offers are delayed. A runAt 10 minutes ahead gives 600000 ms, and a past
            // or unparsable runAt gives 0.
            val delayMs = if (offer.trigger == "once" && runAtMs != null)
                (runAtMs - now).coerceAtLeast(0L) else 0L
            CartoonDownloadWorker.enqueue(context, offer, delayMs)
            // Prevents the next sync from enqueuing the same download again.
            CartoonStore.update(context, offer.id) { it.copy(enqueued = true) }
            if (delayMs > 0) {
                report(context, offer.id, CartoonEventBody("scheduled"))
            } else if (!offer.forced) {
                // Due right now; tell the author it's waiting for Wi-Fi.
                markWaitingWifi(context, offer.id)
            }
        }
        // Cancel + report removal for offers the server no longer lists.
        val activeIds = dtos.map { it.id }.toSet()
        CartoonStore.all(context).filter { it.id !in activeIds }.forEach { gone ->
            WorkManager.getInstance(context).cancelUniqueWork(CartoonDownloadWorker.workName(gone.id))
            if (gone.uri != null && gone.state != "removed") {
                // Removal is reported only if the copy is really gone. The store entry is dropped
                // either way.
                if (deletePhoneCopy(context, gone.uri)) {
                    report(context, gone.id, CartoonEventBody("removed"))
                }
            }
            cancelNotification(context, gone.id)
            CartoonStore.remove(context, gone.id)
        }
    }

    /** Promote a "scheduled" offer to "waiting_wifi" and tell the author. */
    private fun markWaitingWifi(context: Context, offerId: Long) {
        CartoonStore.update(context, offerId) {
            if (it.state == "scheduled") it.copy(state = "waiting_wifi") else it
        }
        report(context, offerId, CartoonEventBody("waiting_wifi"))
    }

    fun tick(context: Context, lockedByUs: Boolean, otherPromptOnScreen: Boolean) {
        // Set before the empty-store return so the flag stays current.
        phoneLocked = lockedByUs
        val offers = CartoonStore.all(context)
        if (offers.isEmpty()) return
        val now = System.currentTimeMillis()

        // An unforced, enqueued offer that is due but still only "scheduled"
        // is reported as waiting for Wi-Fi.
        offers.forEach { o ->
            if (!o.forced && o.enqueued && o.state == "scheduled" &&
                (o.runAtMs == null || now >= o.runAtMs)) {
                // Safe to hit every tick: the state change is guarded and report() sends
                // "waiting_wifi" once.
                markWaitingWifi(context, o.id)
            }
        }

        // Auto-open only when nothing else is on screen and the phone itself
        // is interactive and unlocked.
        if (lockedByUs || otherPromptOnScreen || activityVisible) return
        if (!PromptVisibility.isInteractive(context)) return
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) return

        val ready = offers
            .filter { it.state == "ready" && !it.autoOpened }
            .sortedByDescending { it.forced } // forced offers first
            .firstOrNull() ?: return
        // Marked before launching so a dismissed or failed launch is not retried on every tick.
        CartoonStore.update(context, ready.id) { it.copy(autoOpened = true) }
        PromptNotifications.launch(
            context.applicationContext,
            intent(context, ready.id, if (ready.forced) CartoonActivity.MODE_PLAYER else CartoonActivity.MODE_PROMPT),
            NOTIF_BASE + (ready.id % 255).toInt(),
        )
    }

    fun intent(context: Context, offerId: Long, mode: String): Intent =
        Intent(context.applicationContext, CartoonActivity::class.java).apply {
            putExtra(CartoonActivity.EXTRA_OFFER_ID, offerId)
            putExtra(CartoonActivity.EXTRA_MODE, mode)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }

    fun notifyReady(context: Context, offer: CartoonLocal) {
        val app = context.applicationContext
        val mode = if (offer.forced) CartoonActivity.MODE_PLAYER else CartoonActivity.MODE_PROMPT
        PromptNotifications.post(
            app,
            NOTIF_BASE + (offer.id % 255).toInt(),
            "🎬 Your cartoon '${offer.title}' is ready!",
            "Tap to watch with ${Assistant.name(app)}.",
            PendingIntent.getActivity(
                app,
                NOTIF_BASE + (offer.id % 255).toInt(),
                intent(app, offer.id, mode),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }

    fun cancelNotification(context: Context, offerId: Long) {
        NotificationManagerCompat.from(context).cancel(NOTIF_BASE + (offerId % 255).toInt())
    }

    /**
     * Best-effort delete of the on-device copy. Plain paths are deleted as files;
     * content URIs go through the content resolver. Returns whether the file is gone.
     */
    fun deletePhoneCopy(context: Context, uri: String?): Boolean {
        // Nothing on the phone counts as deleted.
        if (uri.isNullOrBlank()) return true
        return runCatching {
            if (uri.startsWith("content://")) {
                val u = Uri.parse(uri)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Before API 29, also delete the file at the URI's data path.
                    context.contentResolver.query(u, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                        if (c.moveToFirst()) c.getString(0)?.let { File(it).delete() }
                    }
                }
                context.contentResolver.delete(u, null, null)
                true
            } else {
                val f = File(uri)
                // An already missing file counts as deleted.
                !f.exists() || f.delete()
            }
        }.onFailure { Log.w(TAG, "delete failed for $uri: $it") }
            .getOrDefault(false)
    }

    fun report(context: Context, offerId: Long, body: CartoonEventBody) {
        // Each state is reported at most once, except "playing".
        val offer = CartoonStore.get(context, offerId)
        // "playing" may repeat. An event for an offer missing from the store is still queued,
        // without dedup.
        if (offer != null && body.state != "playing" && offer.reported.contains(body.state)) return
        if (offer != null) {
            CartoonStore.update(context, offerId) { it.copy(reported = (it.reported + body.state).distinct()) }
        }
        CartoonStore.addEvent(context, PendingCartoonEvent(offerId, body))
        val work = OneTimeWorkRequest.Builder(CartoonEventWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // APPEND_OR_REPLACE chains behind a pending flush so events go out in order. A failed or
        // cancelled chain is replaced instead of blocking new work.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "tuckmein_cartoon_events",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            work,
        )
    }

    /** Send queued events in order; stops at the first failure that isn't a droppable 4xx. */
    suspend fun flushEvents(context: Context) {
        val queue = CartoonStore.pendingEvents(context)
        var sent = 0
        for (ev in queue) {
            try {
                Api.client(context).cartoonEvent(ev.offerId, ev.body)
                sent++
            } catch (e: HttpException) {
                // Any 4xx except 429 will never succeed on retry, so it counts as handled and gets
                // dropped. 429, 5xx and network errors stop the loop so later events are not sent
                // ahead of it.
                if (e.code() in 400..499 && e.code() != 429) sent++ // droppable (e.g. 404)
                else break
            } catch (e: Exception) {
                Log.w(TAG, "cartoon event failed: $e")
                break
            }
        }
        // The loop breaks at the first kept failure, so `sent` counts only the leading run of
        // handled events. Dropping that many leaves the failed event first in the queue.
        if (sent > 0) CartoonStore.dropEvents(context, sent)
    }

    fun parseIso(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        // Returns null for any string neither parser accepts.
        return runCatching { java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .recoverCatching { java.time.Instant.parse(s).toEpochMilli() }
            .getOrNull()
    }
}
