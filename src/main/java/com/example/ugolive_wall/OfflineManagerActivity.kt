/*
 * Shows a maintenance screen for the player: device identity, the cached playlist and schedule,
 * prefetched media files and whether the server can be reached, plus buttons to close, request a
 * sync, wipe the cache or reboot. onCreate opens the database, builds the download manager on it,
 * wires the buttons and fills every section. The fill methods read the database synchronously on
 * the main thread. Only the connectivity probe runs on the single background thread, and it posts
 * its result back through the main-thread handler. onDestroy stops the thread and the manager
 * before closing the shared database.
 */
package com.example.ugolive_wall

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.example.ugolive_wall.data.db.AppDatabase
import com.example.ugolive_wall.media.MediaDownloadManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class OfflineManagerActivity : Activity() {

    private lateinit var db: AppDatabase
    private lateinit var downloadManager: MediaDownloadManager
    /**
     * One worker thread for the connectivity probe; shutdownNow in onDestroy interrupts it if it
     * is still running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Views may only be changed on the main thread, so background results are posted through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat is not thread-safe, but every call to fmtDate here runs on the main thread.
     */
    private val dateFmt = SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_manager)

        db = AppDatabase(this)
        downloadManager = MediaDownloadManager(this, db)

        findViewById<Button>(R.id.btn_close).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_force_sync).setOnClickListener {
            Toast.makeText(this, "Force sync triggered — return to player", Toast.LENGTH_SHORT).show()
            // Stores the current epoch milliseconds as a string under this key, then closes the
            // screen.
            db.setDeviceState("force_sync_requested", System.currentTimeMillis().toString())
            finish()
        }
        findViewById<Button>(R.id.btn_clear_cache).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Clear All Cache")
                .setMessage("This will delete all downloaded media, playlist cache, and settings. The screen will reset. Continue?")
                .setPositiveButton("Clear") { _, _ ->
                    downloadManager.clearAll()
                    // Media files are removed through the download manager first, then the
                    // database rows are wiped.
                    db.clearAllData()
                    Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show()
                    finish()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        findViewById<Button>(R.id.btn_reboot).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Reboot Device")
                .setMessage("Reboot the TV now?")
                .setPositiveButton("Reboot") { _, _ ->
                    try { Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot")) } catch (e: Exception) {
                        Log.w("OfflineMgr", "Reboot failed: ${e.message}")
                        Toast.makeText(this, "Reboot not available without root", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // The four fill calls finish before the screen is drawn; checkConnectivity returns at once
        // and updates its views later.
        populateDevice()
        populatePlaylistCache()
        populateScheduleCache()
        populateMediaCache()
        checkConnectivity()
    }

    private fun populateDevice() {
        // Pads the stored id to four digits, so "7" becomes "SCR-0007" while "12345" stays
        // "SCR-12345"; a missing id shows "—".
        val screenId = db.getDeviceState("lw_id")?.let { "SCR-${it.padStart(4, '0')}" } ?: "—"
        val fp       = db.getDeviceState("lw_fp") ?: "—"
        val pkgVer   = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) { "—" }

        tv(R.id.tv_device_id).text      = "Screen ID: $screenId"
        tv(R.id.tv_fingerprint).text    = "Fingerprint: $fp"
        tv(R.id.tv_app_version).text    = "App v${pkgVer} | Android ${Build.VERSION.RELEASE}"
    }

    private fun populatePlaylistCache() {
        val savedAt = db.getPlaylistCacheSavedAt()
        val raw     = db.loadPlaylistCache()
        var itemCount = 0; var hash = "—"
        // Bad JSON is ignored, leaving the defaults of 0 items and hash "—".
        if (!raw.isNullOrEmpty()) {
            try {
                val o = JSONObject(raw)
                hash      = o.optString("hash", "—").take(12)
                itemCount = o.optJSONArray("playlist_items")?.length() ?: 0
            } catch (e: Exception) {}
        }
        // A savedAt of 0 or less counts as never synced.
        tv(R.id.tv_playlist_sync).text  = if (savedAt > 0) "Last synced: ${fmtDate(savedAt)}" else "Last synced: Not yet synced"
        tv(R.id.tv_playlist_items).text = "Items: $itemCount"
        tv(R.id.tv_playlist_hash).text  = "Hash: $hash"
    }

    private fun populateScheduleCache() {
        val savedAt  = db.getScheduleCacheSavedAt()
        val raw      = db.loadScheduleCache()
        var isActive = false; var planName = "—"; var accountStatus = "—"
        var slotStart = "—"; var slotEnd = "—"; var activeSlot = "—"

        if (!raw.isNullOrEmpty()) {
            try {
                val o = JSONObject(raw)
                val scr = o.optJSONObject("screen")
                val settings = o.optJSONObject("settings")
                // The elvis fallback only applies when there is no "screen" object. If it exists
                // but lacks a key, optString gives "" and optBoolean gives false, with no
                // fallback.
                isActive      = scr?.optBoolean("subscription_active") ?: o.optBoolean("subscription_active")
                planName      = scr?.optString("plan_name") ?: settings?.optString("plan_name") ?: o.optString("plan_name")
                accountStatus = scr?.optString("account_status") ?: o.optString("account_status")
                // Status text: capitalised account status, or "Active" from the flag, plus the plan name
                val status = StringBuilder()
                // org.json's optString returns the text "null" for a JSON null, so that string is
                // treated as absent. Example: status "suspended" with plan "Pro" gives "Suspended
                // (Pro)".
                if (!accountStatus.isNullOrEmpty() && accountStatus != "null") {
                    status.append(accountStatus.replaceFirstChar { it.uppercase() })
                } else if (isActive) {
                    status.append("Active")
                }
                if (planName != "null" && planName.isNotEmpty()) {
                    status.append(" ($planName)")
                }
                // Becomes "Unknown" only when there is neither a status, an active flag nor a plan
                // name.
                accountStatus = status.toString().ifBlank { "Unknown" }
                slotStart = scr?.optString("ticker_sched_start") ?: ""
                slotEnd   = scr?.optString("ticker_sched_end")   ?: ""
                // Both ends must be real values to show a range such as "08:00 – 17:00"; otherwise
                // the slot reads "All day".
                activeSlot = if (slotStart != "null" && slotEnd != "null" && slotStart.isNotEmpty() && slotEnd.isNotEmpty())
                    "$slotStart – $slotEnd"
                else "All day"
            } catch (e: Exception) {}
        }

        val billingTv = tv(R.id.tv_billing_status)
        billingTv.text = "Subscription: $accountStatus"
        billingTv.setTextColor(
            if (accountStatus.lowercase().contains("active")) Color.parseColor("#34d399") else Color.parseColor("#f8fafc")
        )

        tv(R.id.tv_schedule_sync).text = if (savedAt > 0) "Schedule synced: ${fmtDate(savedAt)}" else "Schedule synced: Not yet synced"
        tv(R.id.tv_active_slot).text   = "Active slot: $activeSlot"
    }

    private fun populateMediaCache() {
        val count    = db.getPrefetchedCount()
        // Converts bytes to MiB, so 5,242,880 bytes shows as "5.0".
        val sizeMB   = db.getPrefetchedTotalBytes() / (1024.0 * 1024.0)
        // Only a count of exactly 1 drops the plural "s", so 0 reads "0 files".
        tv(R.id.tv_media_count).text = "Cached: $count file${if (count != 1) "s" else ""}"
        tv(R.id.tv_media_size).text  = "Size: ${"%.1f".format(sizeMB)} MB"

        // Lists at most the first 20 entries, in the order the database returns them.
        val files = db.getAllPrefetched().take(20)
        val listText = files.joinToString("\n") { e ->
            val name = e.remoteUrl.substringAfterLast("/").take(40)
            // A ✗ marks an entry whose local file no longer exists on disk; each check is a file
            // lookup on the main thread.
            val exists = File(e.localPath).exists()
            val status = if (exists) "✓" else "✗"
            "$status $name (${e.fileSize / 1024} KB)"
        }
        tv(R.id.tv_media_list).text = listText.ifEmpty { "No files downloaded yet" }
    }

    private fun checkConnectivity() {
        tv(R.id.tv_connectivity).text = "Checking…"
        // The network call must stay off the main thread, so it runs on the executor.
        executor.submit {
            val online = try {
                val conn = java.net.URL("https://signage-server.example/api/ugo-livewall.php")
                    .openConnection() as java.net.HttpURLConnection
                // With both limits at 5 seconds, a stalled server can hold the worker for about 10
                // seconds before it reports offline.
                conn.connectTimeout = 5_000
                conn.readTimeout    = 5_000
                // HEAD skips the response body. Any 2xx or 3xx code counts as reachable, and any
                // exception, such as a timeout, counts as offline.
                conn.requestMethod  = "HEAD"
                try {
                    conn.connect()
                    conn.responseCode in 200..399
                } finally { conn.disconnect() }
            } catch (e: Exception) { false }

            mainHandler.post {
                val dot = findViewById<View>(R.id.connectivity_dot)
                val connectivityTv = tv(R.id.tv_connectivity)
                if (online) {
                    dot.setBackgroundColor(Color.parseColor("#34d399"))
                    connectivityTv.text = "Online — server reachable"
                    connectivityTv.setTextColor(Color.parseColor("#34d399"))
                    tv(R.id.tv_last_heartbeat).text = "Checked: ${fmtDate(System.currentTimeMillis())}"
                } else {
                    dot.setBackgroundColor(Color.parseColor("#ef4444"))
                    connectivityTv.text = "Offline — no server connection"
                    connectivityTv.setTextColor(Color.parseColor("#ef4444"))
                    tv(R.id.tv_last_heartbeat).text = "Checked: ${fmtDate(System.currentTimeMillis())} (OFFLINE)"
                }
            }
        }
    }

    private fun tv(id: Int): TextView = findViewById(id)
    private fun fmtDate(ms: Long): String = dateFmt.format(Date(ms))

    override fun onDestroy() {
        super.onDestroy()
        // Stops the worker before the database goes away; an unfinished probe is interrupted.
        executor.shutdownNow()
        downloadManager.shutdown()
        // Closed last because the download manager was given this same database.
        db.close()
    }
}
