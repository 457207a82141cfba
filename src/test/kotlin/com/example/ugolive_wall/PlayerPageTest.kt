/*
 * Loads the bundled live-wall.html into an HtmlUnit window, with the started MainActivity's bridge
 * exposed to the page script as Android. It checks that a video item goes to the native
 * PlayerView. When that file is missing, the ended script MainActivity sends is run in the page,
 * which then moves on to the image served from media_cache.
 */
package com.example.ugolive_wall

import android.view.View
import android.webkit.JavascriptInterface
import androidx.media3.ui.PlayerView
import org.htmlunit.StringWebResponse
import org.htmlunit.WebClient
import org.htmlunit.Page
import org.htmlunit.TopLevelWindow
import org.htmlunit.corejs.javascript.BaseFunction
import org.htmlunit.corejs.javascript.Context
import org.htmlunit.corejs.javascript.NativeObject
import org.htmlunit.corejs.javascript.Scriptable
import org.htmlunit.corejs.javascript.ScriptableObject
import org.htmlunit.html.HtmlPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

/** Job 2: the bundled page plays the cached playlist through the bridge of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlayerPageTest {

    /** Exposes the bridge's @JavascriptInterface methods to the page's script, as a WebView does. */
    private fun bridgeObject(bridge: Any, scope: Scriptable): Scriptable {
        // Each annotated method becomes a function property of the same name. Arguments are
        // converted by position from JavaScript values to the method's declared parameter types,
        // and the method is invoked reflectively on the bridge.
        val obj = NativeObject().apply { parentScope = scope }
        // Only methods marked @JavascriptInterface are exposed, matching what a WebView makes
        // visible to page script.
        for (m in bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
            obj.put(m.name, obj, object : BaseFunction() {
                override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable, args: Array<Any?>): Any? =
                    m.invoke(bridge, *m.parameterTypes.mapIndexed { i, t -> Context.jsToJava(args[i], t) }.toTypedArray())
            })
        }
        return obj
    }

    @Test
    fun pagePlaysCachedPlaylistThroughBridge() {
        val activity = startPlayer()
        // The image is cached on disk and recorded as prefetched, while the video URL points at a
        // file that does not exist.
        val picture = File(activity.filesDir, "media_cache/pic.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        activity.db.markPrefetched("http://media.test/pic.jpg", picture.absolutePath, 10)
        activity.db.savePlaylistCache("""{"hash":"h1","playlist_items":[
            {"url":"file:///missing/clip.mp4","type":"video","duration":5},
            {"url":"http://media.test/pic.jpg","type":"image","duration":30}]}""")

        WebClient().use { client ->
            // A window that hands the page the bridge before its script runs, as addJavascriptInterface does.
            val window = object : TopLevelWindow("player", client) {
                // Hooking setEnclosedPage puts Android on the page's scope before its scripts run,
                // so calls made at load time already reach the bridge.
                override fun setEnclosedPage(page: Page) {
                    super.setEnclosedPage(page)
                    val scope = getScriptableObject<Scriptable>()
                    ScriptableObject.putProperty(scope, "Android", bridgeObject(activity.bridge(), scope))
                }
            }
            val html = activity.assets.open("live-wall.html").bufferedReader().readText()
            // The HTML is loaded as if fetched from PLAYER_URL.
            val page = client.loadWebResponseInto(StringWebResponse(html, URL(PLAYER_URL)), window) as HtmlPage

            // First item: a video element shown, played natively.
            assertEquals(1, page.querySelectorAll(".media-buf.show .media-vid").size)
            val playerView = activity.findViewById<PlayerView>(R.id.player_view)
            assertEquals(View.VISIBLE, playerView.visibility)
            // The page asks for native playback, so the PlayerView is shown with the video's URL
            // as its media item.
            assertEquals("file:///missing/clip.mp4", playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())

            // The missing file ends playback: MainActivity's script tells the page, which moves on.
            val web = activity.webView().recorded()
            // idleUntil polls until MainActivity has sent a script mentioning ended. Running that
            // script in the HtmlUnit page does what the WebView would do when evaluating it.
            assertTrue(idleUntil { web.scripts.any { "ended" in it } })
            page.executeJavaScript(web.scripts.last { "ended" in it })
            assertEquals(View.GONE, playerView.visibility)
            val img = page.querySelector<org.htmlunit.html.HtmlImage>(".media-buf.show img")
            // The image source is the local file path, so the page resolved it through the bridge;
            // a single .media-buf left means the video buffer was removed.
            assertEquals("file://${picture.absolutePath}", img.srcAttribute)
            assertEquals(1, page.querySelectorAll(".media-buf").size)
        }
    }
}
