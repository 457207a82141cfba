package com.example.ugolive_wall.player

import android.webkit.JavascriptInterface
import com.example.ugolive_wall.MainActivity
import org.json.JSONException

/**
 * Bridge between the JS player page and MainActivity.
 *
 * Exposes kiosk APIs and offline caching APIs.
 */
class LiveWallJavaScriptInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun playNativeVideo(url: String, isHls: Boolean, durationMs: Long, rotation: Int) {
        activity.runOnUiThread { activity.playNativeVideo(url, isHls, durationMs, rotation) }
    }

    @JavascriptInterface
    fun stopNativeVideo() {
        activity.runOnUiThread { activity.stopNativeVideo() }
    }

    @JavascriptInterface
    fun executeSystemCommand(command: String, arg: String): Boolean =
        activity.executeSystemCommand(command, arg)

    /** Returns device specs. */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getDeviceSpecs(): String = activity.getDeviceSpecs()

    // ── Offline Caching ───────────────────────────────────────────────────────

    /**
     * Persists the playlist JSON.
     */
    @JavascriptInterface
    fun savePlaylistCache(json: String) = activity.savePlaylistCache(json)

    /**
     * Returns the last saved playlist JSON, or an empty string.
     */
    @JavascriptInterface
    fun loadPlaylistCache(): String? = activity.loadPlaylistCache()

    /**
     * Persists the schedule JSON.
     */
    @JavascriptInterface
    fun saveScheduleCache(json: String) = activity.saveScheduleCache(json)

    /**
     * Returns the last saved schedule JSON, or an empty string.
     */
    @JavascriptInterface
    fun loadScheduleCache(): String? = activity.loadScheduleCache()

    /**
     * Queues media file downloads from a JSON list of URLs.
     */
    @JavascriptInterface
    fun queueMediaDownload(urlsJson: String) = activity.queueMediaDownload(urlsJson)

    /**
     * Returns the local file:// path for a remote media URL if already cached;
     * an empty string otherwise.
     */
    @JavascriptInterface
    fun getLocalMediaPath(remoteUrl: String): String? = activity.getLocalMediaPath(remoteUrl)

    /**
     * Returns a JSON status string with offline-cache metadata.
     */
    @JavascriptInterface
    fun getOfflineStatus(): String = activity.getOfflineStatus()
}
