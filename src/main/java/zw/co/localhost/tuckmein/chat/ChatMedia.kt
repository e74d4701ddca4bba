package zw.co.localhost.tuckmein.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.ChatMediaDto
import zw.co.localhost.tuckmein.net.ChatViewedBody
import zw.co.localhost.tuckmein.net.ChatViewedReceipt

/**
 * Chat media on the device: which messages were opened (kept across restarts),
 * the queue of view receipts for the backend, and the media cache.
 *
 * Ordinary media is cached under `cacheDir/chat_media/<mediaId>`; view-once
 * images are only ever decoded in memory.
 */
object ChatMedia {
    private const val TAG = "ChatMedia"
    private const val PREFS = "tuckmein_chat_media"
    private const val KEY_OPENED = "opened"
    /** Queued receipts, each "sessionId:messageId:mediaId:viewOnce" (mediaId may be empty). */
    private const val KEY_PENDING = "pending_viewed"
    private const val DIR = "chat_media"

    private val http: OkHttpClient by lazy { OkHttpClient() }
    /** One flush at a time, so two flushes never send the same receipts. */
    private val flushing = Mutex()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Message ids this device has opened. */
    fun openedIds(context: Context): Set<Long> =
        prefs(context).getStringSet(KEY_OPENED, emptySet())!!.mapNotNull { it.toLongOrNull() }.toSet()

    /** Records an opened message and queues its view receipt for [flushViewed]. */
    @Synchronized
    fun markOpened(context: Context, sessionId: Long, messageId: Long, viewOnce: Boolean, mediaId: Long?) {
        val p = prefs(context)
        // The stored sets are copied: SharedPreferences must not see its own instance edited.
        val opened = p.getStringSet(KEY_OPENED, emptySet())!! + messageId.toString()
        val pending = p.getStringSet(KEY_PENDING, emptySet())!! +
            "$sessionId:$messageId:${mediaId ?: ""}:$viewOnce"
        p.edit().putStringSet(KEY_OPENED, opened).putStringSet(KEY_PENDING, pending).apply()
    }

    /** Uploads the queued view receipts; on failure they stay queued for the next flush. */
    suspend fun flushViewed(context: Context): Unit = flushing.withLock {
        val queued = prefs(context).getStringSet(KEY_PENDING, emptySet())!!.toSet()
        if (queued.isEmpty()) return@withLock
        val receipts = queued.mapNotNull { entry ->
            val f = entry.split(':')
            if (f.size != 4) return@mapNotNull null
            ChatViewedReceipt(f[0].toLong(), f[1].toLong(), f[2].toLongOrNull(), f[3].toBoolean())
        }
        try {
            Api.client(context).chatViewed(ChatViewedBody(receipts))
        } catch (e: Throwable) {
            Log.w(TAG, "view receipts failed: $e")
            return@withLock
        }
        // Only what was sent is dropped; receipts queued meanwhile stay.
        synchronized(this) {
            val p = prefs(context)
            p.edit().putStringSet(KEY_PENDING, p.getStringSet(KEY_PENDING, emptySet())!! - queued).apply()
        }
    }

    /** Where [mediaId] is cached (the file may not exist). */
    fun cacheFile(context: Context, mediaId: Long): File =
        File(File(context.cacheDir, DIR), mediaId.toString())

    /** The cached file of [media], downloading it the first time; null when that fails. */
    suspend fun cachedFile(context: Context, media: ChatMediaDto): File? = withContext(Dispatchers.IO) {
        val dest = cacheFile(context, media.mediaId)
        if (dest.length() > 0) return@withContext dest
        if (media.url.isBlank()) return@withContext null
        dest.parentFile?.mkdirs()
        // Written to a `.part` file and renamed, so a half-written download never sits at dest.
        val tmp = File(dest.parentFile, "${media.mediaId}.part")
        runCatching {
            http.newCall(Request.Builder().url(media.url).build()).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) return@runCatching null
                tmp.outputStream().use { body.byteStream().copyTo(it) }
            }
            if (tmp.renameTo(dest)) dest else null
        }.getOrNull()
    }

    /** Decodes [file] scaled down to about [maxPx] on its longer side; null if it isn't an image. */
    fun decodeFile(file: File, maxPx: Int): Bitmap? = runCatching {
        decodeScaled(maxPx) { opts -> BitmapFactory.decodeFile(file.path, opts) }
    }.getOrNull()

    /** Downloads and decodes [url] without writing it anywhere; null on any failure. */
    suspend fun fetchBitmapInMemory(url: String, maxPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                resp.body?.bytes() ?: return@runCatching null
            }
            decodeScaled(maxPx) { opts -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
        }.getOrNull()
    }

    /** Reads the bounds first, then decodes with the power-of-two sample that fits [maxPx]. */
    private fun decodeScaled(maxPx: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return decode(BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
