/*
 * Starts MainActivity and drives its JavaScript bridge object directly. It covers system commands
 * (volume, brightness, settings, reboot, cache clearing), the device specs JSON, the playlist and
 * schedule caches, and media downloads served by a local HTTP server. Effects are checked on the
 * AudioManager, the overlay view, the database, the recorded WebView loads and the media_cache
 * directory. Download tests either wait on the download manager's callback or poll
 * getOfflineStatus until files land.
 */
package com.example.ugolive_wall

import android.media.AudioManager
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs 6 to 9, called the way the page calls them: through the bridge MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BridgeTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own started
     * activity and bridge.
     */
    private val activity = startPlayer()
    private val bridge = activity.bridge()
    private val mediaDir = File(activity.filesDir, "media_cache")

    @Test
    fun systemCommands() {
        val audio = activity.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Each command must report success; the helper returns the music stream volume the command
        // left behind.
        fun volumeAfter(command: String, arg: String = ""): Int {
            assertTrue(bridge.executeSystemCommand(command, arg))
            return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
        // Expected levels if the stream maximum were 15: MUTE gives 0 and UNMUTE gives 7 (15 / 2).
        // SET_VOLUME 40 gives 6 (15 * 40 / 100 in integer math), 150 is capped at 15, and a
        // non-number falls back to 80 percent, 12.
        assertEquals(0, volumeAfter("MUTE"))
        assertEquals(max / 2, volumeAfter("UNMUTE"))
        assertEquals(max * 40 / 100, volumeAfter("SET_VOLUME", "40"))
        assertEquals(max, volumeAfter("SET_VOLUME", "150"))
        assertEquals(max * 80 / 100, volumeAfter("SET_VOLUME", "loud"))

        // Child 2 of the player container is the dimming overlay: brightness 30 shows it at alpha
        // 0.7, that is 1 - 30/100, and brightness 100 hides it.
        val overlay = activity.container().getChildAt(2)
        assertTrue(bridge.executeSystemCommand("SET_BRIGHTNESS", "30"))
        assertEquals(0.7f, overlay.alpha, 0.001f)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(bridge.executeSystemCommand("SET_BRIGHTNESS", "100"))
        assertEquals(View.GONE, overlay.visibility)

        // GET_SETTING reports false while the key has no stored value and true once SAVE_SETTING
        // has stored it. SAVE_SETTING accepts only a JSON object with key and value, so the
        // key=value form fails, as does SHUTDOWN.
        assertFalse(bridge.executeSystemCommand("GET_SETTING", "video_fit"))
        assertTrue(bridge.executeSystemCommand("SAVE_SETTING", """{"key":"video_fit","value":"fill"}"""))
        assertEquals("fill", activity.db.getDeviceState("video_fit"))
        assertTrue(bridge.executeSystemCommand("GET_SETTING", "video_fit"))
        assertFalse(bridge.executeSystemCommand("SAVE_SETTING", "video_fit=fill"))
        assertFalse(bridge.executeSystemCommand("SHUTDOWN", ""))

        // loads is the live recorded list, cleared here so that only the reloads caused by REBOOT
        // and CLEAR_CACHE are counted.
        val loads = activity.webView().recorded().loads.apply { clear() }
        // In this host REBOOT shows up as one reload of the player page.
        assertTrue(bridge.executeSystemCommand("REBOOT", ""))
        assertEquals(listOf(PLAYER_URL), loads)

        bridge.savePlaylistCache("{}")
        bridge.saveScheduleCache("{}")
        val clip = File(mediaDir, "clip.mp4").apply { parentFile!!.mkdirs(); writeText("clip") }
        activity.db.markPrefetched("http://media.test/clip.mp4", clip.absolutePath, 4)
        // CLEAR_CACHE is expected to reload the page again and wipe everything seeded above: both
        // caches, the saved video_fit setting, the prefetch rows and the files in media_cache.
        assertTrue(bridge.executeSystemCommand("CLEAR_CACHE", ""))
        assertEquals(listOf(PLAYER_URL, PLAYER_URL), loads)
        // Through the bridge an empty cache reads as an empty string, whereas AppDatabase itself
        // returns null.
        assertEquals("", bridge.loadPlaylistCache())
        assertEquals("", bridge.loadScheduleCache())
        assertNull(activity.db.getDeviceState("video_fit"))
        assertEquals(0, activity.db.getPrefetchedCount())
        assertEquals(0, mediaDir.listFiles()!!.size)
    }

    @Test
    fun deviceSpecs() {
        val screen = activity.resources.displayMetrics
        // android_id is expected to be the stored lw_fp fingerprint. screen_orientation follows
        // the screen size, so a width at least as large as the height reads landscape.
        var specs = JSONObject(bridge.getDeviceSpecs())
        assertEquals(activity.db.getDeviceState("lw_fp"), specs.getString("android_id"))
        assertEquals("${screen.widthPixels}x${screen.heightPixels}", specs.getString("screen_resolution"))
        assertEquals(if (screen.widthPixels >= screen.heightPixels) "landscape" else "portrait", specs.getString("screen_orientation"))
        // With nothing stored, force_orientation reads portrait and rotation_deg reads 270; values
        // written to device_state are read back on the next call.
        assertEquals("portrait", specs.getString("force_orientation"))
        assertEquals(270, specs.getInt("rotation_deg"))

        activity.db.setDeviceState("force_orientation", "landscape")
        activity.db.setDeviceState("rotation_deg", "90")
        specs = JSONObject(bridge.getDeviceSpecs())
        assertEquals("landscape", specs.getString("force_orientation"))
        assertEquals(90, specs.getInt("rotation_deg"))
    }

    @Test
    fun playlistAndScheduleCaches() {
        // Both caches start empty, and a second save replaces the first rather than appending to
        // it.
        assertEquals("", bridge.loadPlaylistCache())
        assertEquals("", bridge.loadScheduleCache())
        bridge.savePlaylistCache("""{"hash":"old"}""")
        bridge.savePlaylistCache("""{"hash":"new"}""")
        bridge.saveScheduleCache("""{"screen":{}}""")
        assertEquals("""{"hash":"new"}""", bridge.loadPlaylistCache())
        assertEquals("""{"screen":{}}""", bridge.loadScheduleCache())
    }

    /** Serves its path as the body; /missing* is a 404; /huge* announces more than the size cap. */
    private fun <T> withServer(block: (base: String, hits: Map<String, Int>) -> T): T {
        // hits counts requests per path, so tests can prove that a URL was fetched only once.
        val hits = ConcurrentHashMap<String, Int>()
        // Port 0 lets the system pick a free port on loopback; the base URL is built from the port
        // actually bound.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.merge(path, 1, Int::plus)
            when {
                path.startsWith("/missing") -> exchange.sendResponseHeaders(404, -1)
                // Left open after its headers: only the size cap ends this download in time.
                path.startsWith("/huge") -> return@createContext exchange.sendResponseHeaders(200, 600L * 1024 * 1024)
                else -> path.toByteArray().let { exchange.sendResponseHeaders(200, it.size.toLong()); exchange.responseBody.write(it) }
            }
            exchange.close()
        }
        server.start()
        try {
            return block("http://${server.address.hostString}:${server.address.port}", hits)
        } finally {
            // stop(0) runs even when the block throws, so a failed assertion does not leave the
            // server bound.
            server.stop(0)
        }
    }

    @Test
    fun mediaDownloadsCachedOnceAndServedLocally() = withServer { base, hits ->
        // The last two differ only in a character that a file name can't hold.
        val paths = listOf("/a.jpg", "/b.mp4", "/a~b.jpg", "/a!b.jpg")
        val urls = paths.joinToString(",", "[", "]") { "\"$base$it\"" }
        bridge.queueMediaDownload(urls)
        // Downloads finish in the background; idleUntil polls until all four files are counted.
        assertTrue(idleUntil { JSONObject(bridge.getOfflineStatus()).getInt("cached_files") == 4 })
        val status = JSONObject(bridge.getOfflineStatus())
        // Each body is its own path, so the total is 6 + 6 + 8 + 8 = 28 bytes.
        assertEquals(28L, status.getLong("total_bytes"))
        assertEquals(mediaDir.absolutePath, status.getString("media_dir"))
        for (path in paths) {
            // Every URL must map to its own file directly in media_cache, and that file's text
            // must be the path it came from, so no two URLs share a file.
            val local = File(bridge.getLocalMediaPath("$base$path")!!.removePrefix("file://"))
            assertEquals(mediaDir, local.parentFile)
            assertEquals(path, local.readText())
        }

        // Queuing the same list again must not refetch anything: every path still has exactly one
        // hit.
        bridge.queueMediaDownload(urls)
        assertEquals(paths.associateWith { 1 }, hits.toMap())
    }

    /**
     * Queues one URL and blocks up to 20 seconds for the callback, whose path is null when the
     * download failed. countDown and await make the callback's write to result visible to this
     * thread.
     */
    private fun download(url: String): String? {
        val done = CountDownLatch(1)
        var result: String? = null
        activity.downloadManager.queue(url) { _, path -> result = path; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun failedDownloadsLeaveNothingAndLostFilesDownloadAgain() = withServer { base, hits ->
        assertNull(download("$base/missing.jpg"))
        // Both the 404 and the download over the size cap must fail, and a string that is not a
        // JSON list is ignored. None of them may leave a prefetch row or a partial file, and an
        // unknown URL reads back as an empty local path.
        assertNull(download("$base/huge.mp4"))
        bridge.queueMediaDownload("not a list")
        assertEquals(0, activity.db.getPrefetchedCount())
        assertEquals("", bridge.getLocalMediaPath("$base/missing.jpg"))
        assertEquals(emptyList<String>(), mediaDir.list()!!.toList())

        // Deleting a downloaded file makes its URL read as not cached, and downloading it again
        // fetches it from the server a second time.
        File(download("$base/a.jpg")!!).delete()
        assertEquals("", bridge.getLocalMediaPath("$base/a.jpg"))
        assertTrue(File(download("$base/a.jpg")!!).exists())
        assertEquals(2, hits["/a.jpg"])
    }
}
