/*
 * Runs a full-screen signage player in which a WebView loads a bundled HTML page that drives
 * playback and calls back into this activity through a JavaScript bridge named "Android". The
 * WebView sits between a native ExoPlayer view below it and a black dimming overlay above it, so
 * the page can hand videos to the native player while brightness is lowered through the overlay's
 * alpha. Device settings, the fingerprint and the playlist and schedule caches live in
 * AppDatabase, and media files come through MediaDownloadManager; onCreate creates both before the
 * page loads. When native video ends or fails, an 'ended' event is dispatched into the page so its
 * own sequencing continues. Lock task mode and swallowed keys keep the screen in front until the
 * admin PIN is entered.
 */
package com.example.ugolive_wall

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.example.ugolive_wall.data.db.AppDatabase
import com.example.ugolive_wall.kiosk.SignageDeviceAdmin
import com.example.ugolive_wall.media.MediaDownloadManager
import com.example.ugolive_wall.player.LiveWallJavaScriptInterface
import org.json.JSONException
import org.json.JSONObject

class MainActivity : Activity() {
    companion object {
        private const val TAG = "Signage"
        private const val PLAYER_URL = "file:///android_asset/live-wall.html"
        private const val DEFAULT_KIOSK_PIN = "246813"
        /**
         * Delay before a retry reload after a main-frame load error; scheduleReload keeps at most
         * one reload pending at a time.
         */
        private const val RELOAD_BACKOFF_MS = 8000L
    }

    /**
     * Public lateinit fields assigned at the start of onCreate; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: AppDatabase
    lateinit var downloadManager: MediaDownloadManager

    /**
     * Reassigned when the render process dies, so code must read this field each time instead of
     * keeping an earlier view.
     */
    private lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var containerLayout: FrameLayout
    private lateinit var brightnessOverlay: View
    private lateinit var audioManager: AudioManager

    /**
     * Main-looper handler used only for the delayed reload; onDestroy clears its callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while a reload is pending; cleared when a page finishes loading or when the delayed
     * reload runs.
     */
    private var reloadScheduled = false

    /**
     * Null whenever no native video is active; each playback builds a new instance.
     */
    private var player: ExoPlayer? = null
    /**
     * New on every activity creation: millisecond time in base 36 (eight characters for current
     * times) followed by the first six characters of a random UUID.
     */
    private var currentSessionId = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The database and download manager must exist before the fingerprint lookup and before
        // the page can call the bridge.
        db = AppDatabase(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        downloadManager = MediaDownloadManager(this, db)

        // Generate or retrieve device fingerprint
        var fingerprint = db.getDeviceState("lw_fp")
        // The fingerprint is created only once and persisted under lw_fp, so later launches reuse
        // it; its form is "FP-", the uppercase base-36 time, "-", then six uppercase hex
        // characters from a UUID.
        if (fingerprint.isNullOrEmpty()) {
            val ts = System.currentTimeMillis().toString(36).uppercase()
            val rand = java.util.UUID.randomUUID().toString().take(6).uppercase()
            fingerprint = "FP-$ts-$rand"
            db.setDeviceState("lw_fp", fingerprint)
        }
        currentSessionId = System.currentTimeMillis().toString(36) + java.util.UUID.randomUUID().toString().take(6)

        // Children stack in the order they are added: the player at the bottom, the WebView in the
        // middle and the overlay on top.
        containerLayout = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // Native Video Player View
        val inflater = LayoutInflater.from(this)
        // Inflated without attaching, so the XML layout parameters are resolved against the
        // container and the view is then added explicitly.
        playerView = inflater.inflate(R.layout.player_view, containerLayout, false) as PlayerView
        playerView.visibility = View.GONE
        containerLayout.addView(playerView)

        // Added at index 1 above the player; its transparent background lets native video show
        // through wherever the page draws nothing. The rebuild in onRenderProcessGone depends on
        // this index.
        webView = buildWebView()
        containerLayout.addView(webView)

        // Brightness overlay
        brightnessOverlay = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            alpha = 0f
            visibility = View.GONE
        }
        containerLayout.addView(brightnessOverlay)

        setContentView(containerLayout)

        // The bridge is registered before loadUrl so that the first loaded page already sees
        // window.Android.
        webView.addJavascriptInterface(LiveWallJavaScriptInterface(this), "Android")
        webView.loadUrl(PLAYER_URL)
        setupKioskMode()
        enterImmersiveMode()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView(): WebView {
        return WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.TRANSPARENT)
            // JavaScript and DOM storage are required because restoreSettingsToWebView writes into
            // the page's localStorage; autoplay needs no user gesture since nobody touches the
            // screen.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                loadWithOverviewMode = true
                useWideViewPort = true
                allowFileAccess = true
                allowContentAccess = true
                allowUniversalAccessFromFileURLs = true
                allowFileAccessFromFileURLs = true
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            webViewClient = object : android.webkit.WebViewClient() {
                // Runs after every load, including reloads and rebuilds, so the stored keys are
                // pushed into localStorage each time.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    reloadScheduled = false
                    restoreSettingsToWebView()
                }
                override fun onReceivedSslError(view: WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) {
                    // Cancelling makes the request fail instead of continuing past the certificate
                    // error.
                    handler?.cancel()
                }
                override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // Only a failure of the page itself triggers a reload; failed subresources
                    // such as images or scripts are ignored.
                    if (request?.isForMainFrame == true) {
                        scheduleReload("load error")
                    }
                }
                // Returning true tells the system the crash was handled so the app process
                // survives; the dead view must not be reused, so it is removed, destroyed and
                // replaced at index 1 between the player and the overlay, with the bridge
                // registered again.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    Log.e(TAG, "WebView render process gone — rebuilding")
                    try { containerLayout.removeView(webView) } catch (_: Exception) {}
                    try { webView.destroy() } catch (_: Exception) {}
                    val fresh = buildWebView()
                    webView = fresh
                    containerLayout.addView(fresh, 1)
                    fresh.addJavascriptInterface(LiveWallJavaScriptInterface(this@MainActivity), "Android")
                    fresh.loadUrl(PLAYER_URL)
                    return true
                }
            }
        }
    }

    /**
     * Repeated errors within the delay collapse into one reload; if that reload fails,
     * onReceivedError schedules another, giving a retry every 8 seconds.
     */
    private fun scheduleReload(reason: String) {
        if (reloadScheduled) return
        reloadScheduled = true
        Log.w(TAG, "Scheduling reload ($reason) in ${RELOAD_BACKOFF_MS}ms")
        mainHandler.postDelayed({
            // The flag is cleared before loading so that a failure of this load can schedule the
            // next retry.
            reloadScheduled = false
            try { webView.loadUrl(PLAYER_URL) } catch (_: Exception) {}
        }, RELOAD_BACKOFF_MS)
    }

    /**
     * Hides the status and navigation bars; the sticky flag makes bars that are swiped into view
     * hide again on their own.
     */
    private fun enterImmersiveMode() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    /**
     * Re-applied whenever focus returns, since dialogs and system UI can reset these flags.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * Kiosk locking happens only when the app is device owner: the package is allowlisted before
     * startLockTask, then the status bar and keyguard are disabled. Any exception is logged and
     * the app runs without kiosk mode.
     */
    private fun setupKioskMode() {
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = ComponentName(this, SignageDeviceAdmin::class.java)
            if (dpm.isDeviceOwnerApp(packageName)) {
                dpm.setLockTaskPackages(admin, arrayOf(packageName))
                startLockTask()
                dpm.setStatusBarDisabled(admin, true)
                dpm.setKeyguardDisabled(admin, true)
            } else {
                Log.d("SignageKiosk", "Not provisioned as Device Owner. Standard launch.")
            }
        } catch (e: Exception) {
            Log.e("SignageKiosk", "Error setting up kiosk: ${e.message}")
        }
    }

    /**
     * Counts back presses over the activity's lifetime with no time window; the fifth press opens
     * the PIN dialog and resets the count to zero.
     */
    private var backClickCount = 0
    /**
     * Returning true consumes the key, so back, home, app-switch, menu and settings presses that
     * reach this activity do nothing else.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        return when (keyCode) {
             android.view.KeyEvent.KEYCODE_BACK -> {
                 backClickCount++
                 if (backClickCount >= 5) {
                     showExitDialog()
                     backClickCount = 0
                 }
                 true
             }
             android.view.KeyEvent.KEYCODE_HOME -> true
             android.view.KeyEvent.KEYCODE_APP_SWITCH -> true
             android.view.KeyEvent.KEYCODE_MENU -> true
             android.view.KeyEvent.KEYCODE_SETTINGS -> true
             else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Both the exit and Offline Manager buttons compare the trimmed input with kiosk_pin from the
     * database, falling back to DEFAULT_KIOSK_PIN when that entry is missing or empty.
     */
    private fun showExitDialog() {
        val input = android.widget.EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Enter Admin PIN"
        }

        android.app.AlertDialog.Builder(this)
            .setTitle("Admin Menu")
            .setMessage("Enter the kiosk admin PIN:")
            .setView(input)
            .setPositiveButton("Verify & Exit") { _, _ ->
                val pin = input.text.toString().trim()
                var storedPin = db.getDeviceState("kiosk_pin")
                if (storedPin.isNullOrEmpty()) storedPin = DEFAULT_KIOSK_PIN

                if (pin == storedPin) {
                    // Leaves lock task mode before finishing so the device is not left pinned once
                    // the activity closes.
                    stopLockTask()
                    android.widget.Toast.makeText(this, "Kiosk Mode Unlocked", android.widget.Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    android.widget.Toast.makeText(this, "Incorrect PIN", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton("Offline Manager") { _, _ ->
                val pin = input.text.toString().trim()
                var storedPin = db.getDeviceState("kiosk_pin")
                if (storedPin.isNullOrEmpty()) storedPin = DEFAULT_KIOSK_PIN

                if (pin == storedPin) {
                    // Lock task stays on here; the new activity can start because it belongs to
                    // the allowlisted package.
                    startActivity(Intent(this, OfflineManagerActivity::class.java))
                } else {
                    android.widget.Toast.makeText(this, "Incorrect PIN", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    fun playNativeVideo(url: String, isHls: Boolean, durationMs: Long, rotation: Int) {
        // The work is posted to the UI thread because the views and the player must be used there.
        runOnUiThread {
            startNativeVideoPlayback(url, isHls, rotation)
        }
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun startNativeVideoPlayback(url: String, isHls: Boolean, rotation: Int) {
        // The previous player is released first so that only one ExoPlayer exists at a time.
        try {
            // Release old player if any
            player?.release()

            player = ExoPlayer.Builder(this).build().apply {
                // With repeat off, STATE_ENDED fires at the end of the clip; both the end and a
                // playback error call signalWebEnded so the page moves on.
                repeatMode = Player.REPEAT_MODE_OFF
                playWhenReady = true
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            signalWebEnded()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("ExoPlayer", "Playback error: ${error.message}")
                        signalWebEnded()
                    }
                })
            }

            playerView.player = player
            playerView.visibility = View.VISIBLE

            // Map the video_fit setting: "fit" letterboxes, "fill" stretches, anything else zooms.
            val videoFit = db.getDeviceState("video_fit")
            playerView.resizeMode = when (videoFit) {
                "fit"         -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                "fill"        -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
                else          -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }

            // Apply the requested rotation; 90/270 swap the view's width and height
            when (rotation) {
                // On a 1920x1080 screen the view becomes 1080x1920 with leftMargin (1920-1080)/2 =
                // 420 and topMargin (1080-1920)/2 = -420, which centres it at (960, 540); rotating
                // about that centre fills the screen.
                90, 270 -> {
                    val dm = resources.displayMetrics
                    val w = dm.widthPixels
                    val h = dm.heightPixels
                    val params = FrameLayout.LayoutParams(h, w).apply {
                        leftMargin = (w - h) / 2
                        topMargin = (h - w) / 2
                    }
                    playerView.layoutParams = params
                    playerView.rotation = rotation.toFloat()
                }
                else -> {
                    playerView.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    playerView.rotation = 0f
                }
            }

            // If we have a locally cached copy, play that instead of the remote URL
            val localPath = downloadManager.localUri(url)
            val playUrl = localPath ?: url

            // Build MediaSource
            val dataSourceFactory = DefaultDataSource.Factory(this)
            val mediaItem = MediaItem.fromUri(playUrl)
            // The HLS factory is chosen from the caller's flag alone, even when a cached local
            // path is being played.
            val mediaSource = if (isHls) {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            } else {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

            // Because playWhenReady was set to true earlier, playback starts by itself once
            // prepare has buffered enough.
            player?.setMediaSource(mediaSource)
            player?.prepare()
        } catch (e: Exception) {
            Log.e("ExoPlayer", "Error starting native video: ${e.message}")
            stopNativeVideo()
        }
    }

    /**
     * The script targets the video inside the visible .media-buf, or else the first .media-vid,
     * and fires a synthetic 'ended' so the page's own listeners advance; the native player is then
     * torn down.
     */
    private fun signalWebEnded() {
        runOnUiThread {
            webView.evaluateJavascript(
                "(() => { var v = document.querySelector('.media-buf.show .media-vid') || document.querySelector('.media-vid'); if (v) v.dispatchEvent(new Event('ended')); })()",
                null
            )
            stopNativeVideo()
        }
    }

    /**
     * Public so the bridge can call it; it stops, clears, releases and nulls the player, and only
     * hides the view when no player exists.
     */
    fun stopNativeVideo() {
        runOnUiThread {
            playerView.visibility = View.GONE
            player?.stop()
            player?.clearMediaItems()
            player?.release()
            player = null
        }
    }

    /**
     * These cache wrappers log or swallow database errors; the loaders return "" both when nothing
     * is stored and on failure, so callers treat an empty string as no cache.
     */
    fun savePlaylistCache(json: String) {
        try { db.savePlaylistCache(json) }
        catch (e: Exception) { Log.w(TAG, "savePlaylistCache failed: ${e.message}") }
    }

    fun loadPlaylistCache(): String = try { db.loadPlaylistCache() ?: "" } catch (_: Exception) { "" }

    fun saveScheduleCache(json: String) {
        try { db.saveScheduleCache(json) }
        catch (e: Exception) { Log.w(TAG, "saveScheduleCache failed: ${e.message}") }
    }

    fun loadScheduleCache(): String = try { db.loadScheduleCache() ?: "" } catch (_: Exception) { "" }

    /** Queue an array of media URLs for background download. */
    fun queueMediaDownload(urlsJson: String) {
        try {
            // Invalid JSON or a null entry throws before queueAll runs, so the whole batch is
            // dropped rather than queued in part.
            val arr  = org.json.JSONArray(urlsJson)
            val urls = (0 until arr.length()).map { arr.getString(it) }
            Log.i(TAG, "Queuing ${urls.size} media URLs for offline download")
            downloadManager.queueAll(urls)
        } catch (e: Exception) {
            Log.w(TAG, "queueMediaDownload parse error: ${e.message}")
        }
    }

    /** Return local file path for a URL, or "" if not yet downloaded. */
    fun getLocalMediaPath(remoteUrl: String): String =
        downloadManager.localUri(remoteUrl) ?: ""

    /** Return a JSON summary of offline-relevant cache state. */
    fun getOfflineStatus(): String {
        // Any database exception turns the whole result into "{}"; media_dir is a built path
        // string and is not checked for existence.
        return try {
            JSONObject().apply {
                put("cached_files",         db.getPrefetchedCount())
                put("total_bytes",          db.getPrefetchedTotalBytes())
                put("playlist_saved_at",    db.getPlaylistCacheSavedAt())
                put("schedule_saved_at",    db.getScheduleCacheSavedAt())
                put("media_dir",            "${filesDir.absolutePath}/media_cache")
            }.toString()
        } catch (_: Exception) { "{}" }
    }

    /**
     * Returns true when a command is accepted rather than confirmed; GET_SETTING reports only
     * whether the key exists, not its value, and unknown commands return false.
     */
    fun executeSystemCommand(command: String, arg: String): Boolean {
        return when (command) {
            "REBOOT" -> {
                try {
                    val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val admin = ComponentName(this, SignageDeviceAdmin::class.java)
                    // Without device-owner rights or below API 24 the page is reloaded instead,
                    // and the call still returns true.
                    if (dpm.isDeviceOwnerApp(packageName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dpm.reboot(admin)
                        true
                    } else {
                        runOnUiThread { webView.loadUrl(PLAYER_URL) }
                        true
                    }
                } catch (e: Exception) { false }
            }
            "MUTE" -> {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                true
            }
            "UNMUTE" -> {
                val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Sets half of the maximum using integer division, for example 7 when the maximum
                // is 15, rather than restoring an earlier level.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol / 2, 0)
                true
            }
            "SET_VOLUME" -> {
                // The argument is a percentage clamped to 0..100, defaulting to 80 when it is not
                // a number; with a maximum of 15, "50" gives 750/100 = 7.
                val p = arg.toIntOrNull()?.coerceIn(0, 100) ?: 80
                val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVol * p) / 100, 0)
                true
            }
            "SET_BRIGHTNESS" -> {
                // Dimming is the inverse of the percentage: 70 gives alpha (100-70)/100 = 0.3, 100
                // hides the overlay and 0 makes it fully black; input that is not a number counts
                // as 100.
                val p = arg.toIntOrNull()?.coerceIn(0, 100) ?: 100
                val darkAlpha = (100 - p) / 100f
                runOnUiThread {
                    brightnessOverlay.alpha = darkAlpha
                    brightnessOverlay.visibility = if (darkAlpha > 0f) View.VISIBLE else View.GONE
                }
                true
            }
            "CLEAR_CACHE" -> {
                // Database rows are cleared first, then the downloaded files, and finally the
                // WebView cache is wiped and the page reloaded on the UI thread.
                db.clearAllData()
                downloadManager.clearAll()   // also wipe the prefetch media files
                runOnUiThread {
                    webView.clearCache(true)
                    webView.loadUrl(PLAYER_URL)
                }
                true
            }
            "SAVE_SETTING" -> {
                try {
                    // The argument must be a JSON object with string fields "key" and "value"; a
                    // missing field or invalid JSON returns false without saving anything.
                    val obj = JSONObject(arg)
                    val key = obj.getString("key")
                    val value = obj.getString("value")
                    db.setDeviceState(key, value)
                    true
                } catch (e: Exception) { false }
            }
            "GET_SETTING" -> db.getDeviceState(arg) != null
            else -> false
        }
    }

    @Throws(JSONException::class)
    fun getDeviceSpecs(): String {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val widthPx = metrics.widthPixels
        val heightPx = metrics.heightPixels
        val densityScale = metrics.density

        var memoryGb = 2
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // Total memory in bytes divided by 2^30 and truncated, so 3.8 GiB reports 3; the value
            // stays 2 if the query throws.
            memoryGb = (info.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)).toInt()
        } catch (_: Exception) {}

        // versionName may be null, so the field is nullable; "1.0" remains only when the package
        // lookup throws.
        var appVersion: String? = "1.0"
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            appVersion = pInfo.versionName
        } catch (_: Exception) {}

        // A missing or empty force_orientation is reported as "portrait", and a missing or
        // non-numeric rotation_deg as 270.
        var forceOrientation = db.getDeviceState("force_orientation")
        if (forceOrientation.isNullOrEmpty()) forceOrientation = "portrait"
        val rotationDeg = db.getDeviceState("rotation_deg")?.toIntOrNull() ?: 270

        return JSONObject().apply {
            put("android_id",          db.getDeviceState("lw_fp"))
            put("brand",               Build.MANUFACTURER)
            put("model",               Build.MODEL)
            put("os",                  "Android TV")
            put("os_version",          Build.VERSION.RELEASE)
            put("app_version",         appVersion)
            put("screen_resolution",   "${widthPx}x${heightPx}")
            put("viewport_res",        "${widthPx}x${heightPx}")
            // Derived from the raw pixel metrics, which is why screen_resolution and viewport_res
            // report the same value.
            put("screen_orientation",  if (widthPx >= heightPx) "landscape" else "portrait")
            put("pixel_density",       densityScale)
            put("memory_gb",          memoryGb)
            put("cpu_cores",          Runtime.getRuntime().availableProcessors())
            put("platform",            "android_tv")
            put("force_orientation",   forceOrientation)
            put("rotation_deg",        rotationDeg)
        }.toString()
    }

    private fun restoreSettingsToWebView() {
        // Copies these six database entries into the page's localStorage after each load, so the
        // page keeps its identity across reloads, cache clears and rebuilds; absent entries are
        // skipped rather than removed.
        val keys = listOf("lw_id", "lw_name", "lw_fp", "lw_hash", "lw_cache", "lw_set3")
        for (k in keys) {
            val value = db.getDeviceState(k) ?: continue
            // Backslashes are escaped before quotes so the added escapes are not doubled; for
            // example it's becomes it\'s and stays inside the single-quoted JavaScript literal.
            val escaped = value.replace("\\", "\\\\").replace("'", "\\'")
            webView.evaluateJavascript("localStorage.setItem('$k', '$escaped');", null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending reloads are cancelled first so none can run against the destroyed WebView; the
        // database is closed last, after the download manager shuts down.
        mainHandler.removeCallbacksAndMessages(null)
        player?.release()
        webView.destroy()
        downloadManager.shutdown()
        db.close()
    }
}
