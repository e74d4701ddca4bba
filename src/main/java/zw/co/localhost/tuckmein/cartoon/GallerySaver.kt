package zw.co.localhost.tuckmein.cartoon

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Download target. Android 10+ writes straight into Movies/Rainbow AI via
 * MediaStore (no permission). Android <=9 needs WRITE_EXTERNAL_STORAGE;
 * granted -> public Movies file (gallery-visible); otherwise a private
 * app-files resume file.
 */
object GallerySaver {
    private const val ALBUM = "Rainbow AI"

    /** Create the destination, or null if nothing can be written. */
    fun create(ctx: Context, o: CartoonLocal): Partial? {
        // Only a video/ content type is used; for example, application/octet-stream or null
        // becomes video/mp4.
        val mime = o.contentType?.takeIf { it.startsWith("video/") } ?: "video/mp4"
        val base = safeName(o.title, o.id)
        val fname = "$base.${ext(mime)}"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The return inside this inline lambda exits create itself. If the insert throws or
            // gives a null uri, control falls through to the private-file fallback.
            runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fname)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + ALBUM)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), values)
                if (uri != null) return Partial(uri.toString(), gallery = true)
            }
        } else {
            val granted = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                runCatching {
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ALBUM)
                    dir.mkdirs()
                    // Picks a name that is not yet taken, so an existing gallery video is never
                    // overwritten.
                    val file = unique(dir, fname)
                    file.createNewFile()
                    return Partial(file.absolutePath, gallery = true)
                }
            }
        }

        // Reached when the MediaStore insert fails, the permission is missing, or creating the
        // public file fails. Deleting and recreating the file leaves an empty file for this id.
        runCatching {
            val dir = File(ctx.filesDir, "cartoons")
            dir.mkdirs()
            val file = File(dir, "${o.id}.${ext(mime)}").apply { delete(); createNewFile() }
            return Partial(file.absolutePath, gallery = false)
        }
        return null
    }

    /** Bytes already written to the partial, for resuming. */
    fun existingBytes(ctx: Context, p: Partial): Long = runCatching {
        // A plain path is measured with File.length and a content uri with the descriptor's
        // statSize. Any failure or negative size counts as 0.
        if (!p.uri.startsWith("content://")) File(p.uri).length()
        else ctx.contentResolver.openFileDescriptor(Uri.parse(p.uri), "r")?.use { it.statSize } ?: 0L
    }.getOrDefault(0L).coerceAtLeast(0L)

    /** Appending (resume) or truncating output stream over the partial. */
    @Throws(IOException::class)
    fun openOut(ctx: Context, p: Partial, append: Boolean): OutputStream =
        if (p.uri.startsWith("content://")) {
            // The mode "wa" appends and "wt" truncates, matching FileOutputStream's append flag in
            // the other branch.
            ctx.contentResolver.openOutputStream(Uri.parse(p.uri), if (append) "wa" else "wt")
                ?: throw IOException("cannot open output")
        } else {
            FileOutputStream(File(p.uri), append)
        }

    /** Publish the finished file; returns the uri to keep. */
    fun finish(ctx: Context, p: Partial): String {
        // Clearing IS_PENDING makes the item visible. A failed update is ignored and the content
        // uri is still returned.
        if (p.uri.startsWith("content://")) {
            runCatching {
                val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                ctx.contentResolver.update(Uri.parse(p.uri), values, null, null)
            }
            return p.uri
        }
        if (p.gallery) {
            // Pre-Q public file: insert it straight into MediaStore so it
            // appears in the gallery.
            val file = File(p.uri)
            // Registers the existing file by its DATA path. If the insert throws or returns null,
            // the plain path is kept instead.
            val inserted = runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DATA, file.absolutePath)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "video/mp4")
                }
                ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            }.getOrNull()
            if (inserted != null) return inserted.toString()
        }
        return p.uri
    }

    /** Remove an abandoned partial (best effort). */
    fun discard(ctx: Context, p: Partial) {
        // Passes the partial's uri to CartoonManager.deletePhoneCopy, which handles both content
        // uris and paths.
        CartoonManager.deletePhoneCopy(ctx, p.uri)
    }

    private fun safeName(title: String, id: Long): String {
        // Characters outside the allowed set become underscores, for example "Bed/Time: Ep 1!"
        // becomes "Bed_Time_ Ep 1_". A blank or whitespace-only title becomes "Cartoon 42" for id
        // 42.
        val s = title.replace(Regex("[^A-Za-z0-9 _.-]"), "_").trim().take(60)
        return s.ifBlank { "Cartoon $id" }
    }

    /**
     * Any type not listed, including video/mp4, gets the mp4 extension.
     */
    private fun ext(mime: String): String = when (mime.lowercase()) {
        "video/webm" -> "webm"
        "video/quicktime" -> "mov"
        "video/x-matroska" -> "mkv"
        "video/3gpp" -> "3gp"
        else -> "mp4"
    }

    private fun unique(dir: File, name: String): File {
        var f = File(dir, name)
        val stem = name.substringBeforeLast('.')
        // For a name without a dot, the stem is the whole name and the extension defaults to mp4.
        val ext = name.substringAfterLast('.', "mp4")
        var n = 1
        // If "Sleepy.mp4" exists, the loop tries "Sleepy (1).mp4", then "Sleepy (2).mp4", until it
        // finds a free name.
        while (f.exists()) f = File(dir, "$stem ($n).$ext").also { n++ }
        return f
    }
}
