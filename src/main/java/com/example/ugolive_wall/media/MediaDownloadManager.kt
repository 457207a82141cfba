package com.example.ugolive_wall.media

import android.content.Context
import android.util.Log
import com.example.ugolive_wall.data.db.AppDatabase
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * MediaDownloadManager — Offline Caching Engine.
 *
 * Downloads remote media files into the app's internal storage and records them
 * in the database, so cached items are skipped on later requests and can be
 * served as local `file://` URIs.
 *
 * Thread safety: executor (2 threads) + synchronized inFlight Set.
 */
class MediaDownloadManager(
    private val context: Context,
    private val db: AppDatabase,
) {
    companion object {
        private const val TAG = "MediaDL"
        private const val MEDIA_DIR = "media_cache"
        private const val MAX_FILE_SIZE = 500L * 1024 * 1024  // 500 MB
        private const val CONNECT_TIMEOUT = 15_000
        private const val READ_TIMEOUT = 60_000               // 60 s
    }

    private val executor = Executors.newFixedThreadPool(2)
    private val inFlight = mutableSetOf<String>()
    private val futures = mutableMapOf<String, Future<*>>()

    /** Internal directory where all media files are saved. */
    private fun mediaDir(): File {
        val dir = File(context.filesDir, MEDIA_DIR)
        dir.mkdirs()
        return dir
    }

    /**
     * Derives a safe filename for a URL.
     * Strips the protocol and replaces all special characters with underscores.
     * Truncated to 180 chars, behind the URL's SHA-256, so URLs that differ only in
     * those characters or after them keep files of their own.
     */
    private fun localFile(url: String): File {
        val safe = url
            .substringAfter("://")
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .take(180)
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(mediaDir(), "${hash}_$safe")
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Queues a single URL for download if it hasn't been cached yet.
     * Non-blocking — returns immediately; for new downloads the callback fires on the download thread.
     *
     * Skip condition: URL is recorded as prefetched with a valid local path on disk.
     */
    fun queue(url: String, onComplete: ((String, String?) -> Unit)? = null) {
        // Guard: silently skip non-HTTP URLs (already local paths, data URIs, etc.)
        if (url.isBlank() || url.startsWith("file://")) return
        if (!url.startsWith("http://") && !url.startsWith("https://")) return

        // Skip if already downloaded to a valid local path
        if (db.isPrefetched(url)) {
            val existingPath = db.getLocalPath(url)
            if (existingPath != null && File(existingPath).exists()) {
                onComplete?.invoke(url, existingPath)
                return
            }
            // Path in DB but file missing (e.g. app cache cleared) — clear record and re-download
            db.removePrefetched(url)
        }

        synchronized(inFlight) {
            if (inFlight.contains(url)) return
            inFlight.add(url)
        }

        val future = executor.submit {
            val result = download(url)
            synchronized(inFlight) { inFlight.remove(url); futures.remove(url) }
            onComplete?.invoke(url, result)
        }
        synchronized(inFlight) { if (inFlight.contains(url)) futures[url] = future }
    }

    /**
     * Bulk-queues a list of URLs.  Already-cached items are skipped automatically.
     */
    fun queueAll(urls: List<String>) {
        urls.forEach { queue(it) }
    }

    /**
     * Returns a `file://` URI for a URL that has already been cached, or null.
     */
    fun localUri(url: String): String? {
        val path = db.getLocalPath(url) ?: return null
        val file = File(path)
        return if (file.exists() && file.length() > 0) "file://$path" else null
    }

    /** Cancels all in-flight downloads and stops the executor. */
    fun shutdown() {
        synchronized(inFlight) {
            futures.values.forEach { it.cancel(true) }
            futures.clear()
            inFlight.clear()
        }
        executor.shutdownNow()
    }

    /**
     * Clears the media cache directory and the prefetched media records.
     */
    fun clearAll() {
        mediaDir().listFiles()?.forEach { it.delete() }
        db.clearPrefetched()
        Log.i(TAG, "Media cache cleared")
    }

    // ── Internal download ─────────────────────────────────────────────────────

    private fun download(url: String): String? {
        val dest = localFile(url)
        val tmp  = File(dest.parent, dest.name + ".tmp")

        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout    = READ_TIMEOUT
                instanceFollowRedirects = true  // follow redirects
                setRequestProperty("User-Agent", "WallPlayer/4.0 Android")
            }
            conn.connect()

            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Log.w(TAG, "HTTP $code for $url — skipping")
                conn.disconnect()
                return null
            }

            val contentLength = conn.contentLengthLong
            if (contentLength > MAX_FILE_SIZE) {
                Log.w(TAG, "File too large (${contentLength / 1_000_000} MB) — skipping $url")
                conn.disconnect()
                return null
            }

            // Stream to a .tmp file so a partial download never looks like a valid cache entry
            conn.inputStream.use { inp ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    var n: Int
                    while (inp.read(buf).also { n = it } != -1) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        out.write(buf, 0, n)
                        total += n
                        if (total > MAX_FILE_SIZE) throw IllegalStateException("exceeded cap")
                    }
                }
            }
            conn.disconnect()

            // Move the completed download into place
            tmp.renameTo(dest)
            db.markPrefetched(url, dest.absolutePath, dest.length())
            Log.i(TAG, "Downloaded ${(dest.length() / 1024)} KB ← $url")
            dest.absolutePath

        } catch (e: InterruptedException) {
            tmp.delete()
            null
        } catch (e: Exception) {
            tmp.delete()
            Log.w(TAG, "Download failed [$url]: ${e.message}")
            null
        }
    }
}
