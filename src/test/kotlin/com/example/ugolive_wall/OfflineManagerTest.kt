/*
 * Seeds AppDatabase and the media_cache directory, then opens OfflineManagerActivity and reads its
 * text views section by section: identity, playlist, subscription and schedule, cached media and
 * connectivity. Button tests click close, force sync, clear cache and reboot. The last two open a
 * confirmation dialog, and confirm() presses one of its buttons and drains the main looper before
 * effects are checked. The test writes through its own AppDatabase on the same application, so the
 * activity reads what the test stored.
 */
package com.example.ugolive_wall

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.example.ugolive_wall.data.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Jobs 10 and 11: the Offline Manager's sections and buttons. */
@RunWith(RobolectricTestRunner::class)
class OfflineManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric gives each test a fresh application, so the empty-state checks below see no rows
     * from earlier tests.
     */
    private val db = AppDatabase(app)
    private val mediaDir = File(app.filesDir, "media_cache").apply { mkdirs() }

    private fun open(): OfflineManagerActivity = Robolectric.buildActivity(OfflineManagerActivity::class.java).setup().get()
    private fun OfflineManagerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun OfflineManagerActivity.click(id: Int) = findViewById<Button>(id).performClick()
    /**
     * Idling the main looper after the click runs any work the dialog's handler posted, so its
     * effects can be asserted right away.
     */
    private fun confirm(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsEverySectionAndReportsOffline() {
        // The Screen ID is expected to pad lw_id 7 to four digits, SCR-0007; only the first 12
        // characters of the hash are shown.
        db.setDeviceState("lw_id", "7")
        db.setDeviceState("lw_fp", "FP-TEST")
        db.savePlaylistCache("""{"hash":"abcdef0123456789","playlist_items":[{},{},{}]}""")
        db.saveScheduleCache("""{"screen":{"account_status":"active","plan_name":"Pro","ticker_sched_start":"08:00","ticker_sched_end":"18:00"}}""")
        val kept = File(mediaDir, "a.mp4").apply { writeText("a") }
        db.markPrefetched("http://media.test/a.mp4", kept.absolutePath, 4L * 1024 * 1024)
        // b.jpg is recorded but never written, so the list marks it ✗, while a.mp4 exists and gets
        // ✓. Sizes come from the recorded bytes: 4 MB + 1 MB shows as 5.0 MB, and 4 * 1024 * 1024
        // bytes shows as 4096 KB.
        db.markPrefetched("http://media.test/b.jpg", File(mediaDir, "b.jpg").absolutePath, 1024L * 1024)

        val screen = open()
        assertEquals("Screen ID: SCR-0007", screen.text(R.id.tv_device_id))
        assertEquals("Fingerprint: FP-TEST", screen.text(R.id.tv_fingerprint))
        assertTrue(screen.text(R.id.tv_app_version).startsWith("App v1.0 | Android "))
        // The sync time is stamped when the cache is saved, so only its format is checked.
        assertTrue(screen.text(R.id.tv_playlist_sync).matches(Regex("Last synced: \\w{3} \\d+, \\d{4} \\d\\d:\\d\\d")))
        assertEquals("Items: 3", screen.text(R.id.tv_playlist_items))
        assertEquals("Hash: abcdef012345", screen.text(R.id.tv_playlist_hash))
        assertEquals("Subscription: Active (Pro)", screen.text(R.id.tv_billing_status))
        assertEquals(Color.parseColor("#34d399"), screen.findViewById<TextView>(R.id.tv_billing_status).currentTextColor)
        assertTrue(screen.text(R.id.tv_schedule_sync).startsWith("Schedule synced: ") && "Not yet" !in screen.text(R.id.tv_schedule_sync))
        assertEquals("Active slot: 08:00 – 18:00", screen.text(R.id.tv_active_slot))
        assertEquals("Cached: 2 files", screen.text(R.id.tv_media_count))
        assertEquals("Size: 5.0 MB", screen.text(R.id.tv_media_size))
        assertEquals(setOf("✓ a.mp4 (4096 KB)", "✗ b.jpg (1024 KB)"), screen.text(R.id.tv_media_list).lines().toSet())

        // idleUntil waits up to 30 seconds for the connectivity check to finish. With no server
        // reachable, it must end as offline, with the heartbeat marked OFFLINE and the dot red.
        assertTrue(idleUntil(30_000) { screen.text(R.id.tv_connectivity) != "Checking…" })
        assertEquals("Offline — no server connection", screen.text(R.id.tv_connectivity))
        assertTrue(screen.text(R.id.tv_last_heartbeat).endsWith("(OFFLINE)"))
        assertEquals(Color.parseColor("#ef4444"), (screen.findViewById<android.view.View>(R.id.connectivity_dot).background as ColorDrawable).color)
    }

    @Test
    fun emptyCachesAndScheduleFallbacks() {
        // With nothing stored, every section shows its placeholder text.
        var screen = open()
        assertEquals("Last synced: Not yet synced", screen.text(R.id.tv_playlist_sync))
        assertEquals("Items: 0", screen.text(R.id.tv_playlist_items))
        assertEquals("Subscription: —", screen.text(R.id.tv_billing_status))
        assertEquals("Cached: 0 files", screen.text(R.id.tv_media_count))
        assertEquals("Size: 0.0 MB", screen.text(R.id.tv_media_size))
        assertEquals("No files downloaded yet", screen.text(R.id.tv_media_list))

        // A playlist cache that is not JSON reads as no items and no hash rather than failing.
        db.savePlaylistCache("not json")
        // A schedule with no screen object falls back to the top-level subscription_active and
        // plan_name. With no slot times, the active slot reads All day.
        db.saveScheduleCache("""{"subscription_active":true,"plan_name":"Basic"}""")
        screen = open()
        assertEquals("Items: 0", screen.text(R.id.tv_playlist_items))
        assertEquals("Hash: —", screen.text(R.id.tv_playlist_hash))
        assertEquals("Subscription: Active (Basic)", screen.text(R.id.tv_billing_status))
        assertEquals("Active slot: All day", screen.text(R.id.tv_active_slot))

        // account_status trial is shown as Trial together with the plan.
        db.saveScheduleCache("""{"screen":{"account_status":"trial","plan_name":"Pro","ticker_sched_start":"null"}}""")
        assertEquals("Subscription: Trial (Pro)", open().text(R.id.tv_billing_status))
        // The literal string "null" counts as no status; with subscription_active false, the text
        // is Unknown in the default light colour.
        db.saveScheduleCache("""{"screen":{"account_status":"null","subscription_active":false}}""")
        screen = open()
        assertEquals("Subscription: Unknown", screen.text(R.id.tv_billing_status))
        assertEquals(Color.parseColor("#f8fafc"), screen.findViewById<TextView>(R.id.tv_billing_status).currentTextColor)
        assertEquals("Active slot: All day", screen.text(R.id.tv_active_slot))
    }

    @Test
    fun closeForceSyncAndClearCache() {
        // Close only finishes the screen.
        var screen = open()
        screen.click(R.id.btn_close)
        assertTrue(screen.isFinishing)

        screen = open()
        // Force sync stores a force_sync_requested flag before finishing.
        screen.click(R.id.btn_force_sync)
        assertNotNull(db.getDeviceState("force_sync_requested"))
        assertTrue(screen.isFinishing)

        db.savePlaylistCache("{}")
        val file = File(mediaDir, "a.mp4").apply { writeText("a") }
        db.markPrefetched("http://media.test/a.mp4", file.absolutePath, 1)
        screen = open()
        screen.click(R.id.btn_clear_cache)
        // Cancelling the clear-cache dialog must change nothing and keep the screen open.
        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        assertFalse(screen.isFinishing)
        screen.click(R.id.btn_clear_cache)
        // Confirming deletes the cached files, the playlist cache, the prefetch rows and the
        // force_sync_requested flag, then finishes the screen.
        confirm(AlertDialog.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertEquals(null, db.loadPlaylistCache())
        assertEquals(null, db.getDeviceState("force_sync_requested"))
        assertEquals(0, db.getPrefetchedCount())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rebootRunsSuOnlyAfterConfirm() {
        // The first `su` on the PATH must be the stand-in: this machine's own is never to run.
        val su = System.getenv("PATH")!!.split(':').map { File(it, "su") }.first { it.canExecute() }
        // The test refuses to go on unless PATH resolves su to the project's stubs/bin/su; first
        // throws if no executable su is found at all.
        assertEquals(File("stubs/bin/su").canonicalPath, su.canonicalPath)
        // SU_STUB_LOG names the file the su script writes; deleting it first means any later
        // content comes from this test's clicks.
        val log = File(System.getenv("SU_STUB_LOG")!!).apply { delete() }

        val screen = open()
        screen.click(R.id.btn_reboot)
        confirm(AlertDialog.BUTTON_NEGATIVE)
        // The 300 ms wait leaves time for an su process to write its log before checking that none
        // ran.
        Thread.sleep(300)
        assertFalse(log.exists())
        screen.click(R.id.btn_reboot)
        confirm(AlertDialog.BUTTON_POSITIVE)
        assertTrue(idleUntil { log.exists() && log.readText().isNotEmpty() })
        // Confirming runs su with the arguments -c reboot, which the log holds followed by a
        // newline.
        assertEquals("-c reboot\n", log.readText())
    }
}
