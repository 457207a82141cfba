/*
 * Starts MainActivity under Robolectric and checks the player screen. It covers the PlayerView,
 * WebView and overlay layout, immersive mode and lock task, and the stored fingerprint. It also
 * covers WebView recovery after load errors and renderer loss, kiosk key blocking and the back-key
 * PIN dialog. Native video is checked for cache lookup, fit modes, rotation and HLS error
 * handling. Most checks go through shadows, the recorded WebView loads and scripts, and rows in
 * AppDatabase.
 */
package com.example.ugolive_wall

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.ugolive_wall.kiosk.SignageDeviceAdmin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 1, 3, 4 and 5: the player screen as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlayerScreenTest {

    @Test
    fun playerScreenStartsAndKeepsFingerprint() {
        val first = startPlayer()
        val root = first.container()
        // The container holds PlayerView at index 0, hidden until a video plays, the WebView at 1,
        // and the overlay at 2, hidden at full brightness.
        assertTrue(root.getChildAt(0) is PlayerView)
        assertEquals(View.GONE, root.getChildAt(0).visibility)
        assertEquals(PLAYER_URL, shadowOf(first.webView()).lastLoadedUrl)
        assertNotNull(first.bridge())
        assertEquals(View.GONE, root.getChildAt(2).visibility)
        assertTrue(first.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        // Without a device owner, the activity does not enter lock task.
        assertFalse(shadowOf(first).isLockTask)
        val fingerprint = first.db.getDeviceState("lw_fp")!!
        // The fingerprint is FP-, an upper-case alphanumeric part, then six hex digits or hyphens.
        assertTrue(fingerprint.matches(Regex("FP-[0-9A-Z]+-[0-9A-F-]{6}")))

        // A second start must read the stored fingerprint back instead of making a new one.
        startPlayer()
        assertEquals(fingerprint, first.db.getDeviceState("lw_fp"))
    }

    @Test
    fun deviceOwnerStartLocksTask() {
        val app = RuntimeEnvironment.getApplication()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Making SignageDeviceAdmin the device owner is what lets the next start enter lock task.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, SignageDeviceAdmin::class.java))
        assertTrue(shadowOf(startPlayer()).isLockTask)
    }

    /**
     * Only isForMainFrame differs between the requests the test sends; the URL is always the
     * player page.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(PLAYER_URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webViewRecovers() {
        val activity = startPlayer()
        val web = activity.webView()
        val client = shadowOf(web).webViewClient
        val loads = web.recorded().loads.apply { clear() }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no network"
        }
        val looper = shadowOf(Looper.getMainLooper())

        // A sub-resource error must not reload the page, even after 9 seconds.
        client.onReceivedError(web, request(mainFrame = false), error)
        looper.idleFor(Duration.ofSeconds(9))
        assertEquals(emptyList<String>(), loads)
        // Two main-frame errors lead to a single reload, which comes later than 7.9 seconds and no
        // later than 17.9 seconds after them.
        client.onReceivedError(web, request(mainFrame = true), error)
        client.onReceivedError(web, request(mainFrame = true), error)
        looper.idleFor(Duration.ofMillis(7_900))
        assertEquals(emptyList<String>(), loads)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(PLAYER_URL), loads)

        // On page finish the activity writes lw_name, then lw_fp, into localStorage, escaping
        // single quotes: Lobby 'A' becomes Lobby \'A\' inside the quoted string.
        activity.db.setDeviceState("lw_name", "Lobby 'A'")
        client.onPageFinished(web, PLAYER_URL)
        val fingerprint = activity.db.getDeviceState("lw_fp")
        assertEquals(listOf("localStorage.setItem('lw_name', 'Lobby \\'A\\'');", "localStorage.setItem('lw_fp', '$fingerprint');"),
            web.recorded().scripts.filter { it.startsWith("localStorage") })

        // After renderer loss, the old WebView is destroyed and replaced at index 1 while the
        // child count stays 3. The new view loads the player page with the Android bridge attached
        // again.
        assertTrue(client.onRenderProcessGone(web, null))
        val fresh = activity.container().getChildAt(1) as WebView
        assertNotSame(web, fresh)
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(3, activity.container().childCount)
        assertEquals(PLAYER_URL, shadowOf(fresh).lastLoadedUrl)
        assertNotNull(shadowOf(fresh).getJavascriptInterface("Android"))
    }

    @Test
    fun kioskKeysAndAdminPin() {
        val activity = startPlayer()
        // The home, recent apps, menu and settings keys are all consumed.
        for (key in listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS)) {
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        }
        // Four BACK presses are consumed without a dialog; the fifth opens the PIN dialog, whose
        // view is the EditText the PIN is typed into.
        fun enterPin(pin: String, button: Int) {
            val shown = ShadowDialog.getShownDialogs().size
            repeat(4) { assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)) }
            assertEquals(shown, ShadowDialog.getShownDialogs().size)
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
            (shadowOf(dialog).view as EditText).setText(pin)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A wrong PIN shows a toast and keeps the activity running.
        enterPin("000000", AlertDialog.BUTTON_POSITIVE)
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // With no kiosk_pin stored, 246813 through the neutral button opens the Offline Manager
        // without finishing the player.
        enterPin("246813", AlertDialog.BUTTON_NEUTRAL)
        assertEquals(OfflineManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(activity.isFinishing)

        // Once kiosk_pin is stored, 246813 no longer unlocks, and only the stored PIN finishes the
        // activity.
        activity.db.setDeviceState("kiosk_pin", "1357")
        enterPin("246813", AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)
        enterPin("1357", AlertDialog.BUTTON_POSITIVE)
        assertEquals("Kiosk Mode Unlocked", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nativeVideoPrefersCachedCopyAndAppliesFitAndRotation() {
        val activity = startPlayer()
        val playerView = activity.findViewById<PlayerView>(R.id.player_view)
        // Returns the URI of the media item the player is on.
        fun playing() = playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        val clip = File(activity.filesDir, "media_cache/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        activity.db.markPrefetched("http://media.test/clip.mp4", clip.absolutePath, 64)
        val screen = activity.resources.displayMetrics

        activity.db.setDeviceState("video_fit", "fit")
        activity.playNativeVideo("http://media.test/clip.mp4", false, 5_000, 90)
        assertEquals(View.VISIBLE, playerView.visibility)
        assertEquals("file://${clip.absolutePath}", playing())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.resizeMode)
        // At 90 degrees the layout width and height are swapped to the screen's height and width,
        // so the rotated view still covers the screen.
        assertEquals(screen.heightPixels, playerView.layoutParams.width)
        assertEquals(screen.widthPixels, playerView.layoutParams.height)
        assertEquals(90f, playerView.rotation)

        // A URL with no prefetch row plays from the network URL as given; fill maps to
        // RESIZE_MODE_FILL with match-parent size and no rotation.
        activity.db.setDeviceState("video_fit", "fill")
        activity.playNativeVideo("http://media.test/other.mp4", false, 5_000, 0)
        assertEquals("http://media.test/other.mp4", playing())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.layoutParams.width)
        assertEquals(0f, playerView.rotation)

        // stretch maps to RESIZE_MODE_ZOOM, and 270 degrees is applied as given.
        activity.db.setDeviceState("video_fit", "stretch")
        activity.playNativeVideo("http://media.test/other.mp4", false, 5_000, 270)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.resizeMode)
        assertEquals(270f, playerView.rotation)

        // Stopping hides the PlayerView again.
        activity.stopNativeVideo()
        assertEquals(View.GONE, playerView.visibility)
    }

    @Test
    fun hlsPlaysThroughHlsSourceAndErrorEndsPageVideo() {
        val activity = startPlayer()
        val playerView = activity.findViewById<PlayerView>(R.id.player_view)
        // A one-segment HLS playlist whose segment file does not exist, prefetched so that it
        // plays from disk.
        val playlist = File(activity.filesDir, "media_cache/live.m3u8").apply {
            parentFile!!.mkdirs()
            writeText("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nmissing-segment.ts\n#EXT-X-ENDLIST\n")
        }
        activity.db.markPrefetched("http://media.test/live.m3u8", playlist.absolutePath, playlist.length())

        activity.playNativeVideo("http://media.test/live.m3u8", true, 0, 0)
        val player = playerView.player!!
        var hlsManifest = false
        // The listener is added after playback is requested, but the timeline changes only once
        // the main looper runs inside idleUntil, so the HLS manifest is still observed.
        player.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                hlsManifest = hlsManifest || player.currentManifest is HlsManifest
            }
        })
        val web = activity.webView().recorded()
        // The segment error must become an ended event dispatched to the page's video, with the
        // PlayerView hidden; hlsManifest shows the playlist was parsed as HLS.
        assertTrue(idleUntil { web.scripts.any { "dispatchEvent(new Event('ended'))" in it } })
        assertTrue(hlsManifest)
        assertEquals(View.GONE, playerView.visibility)
    }
}
