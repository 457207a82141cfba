package com.example.ugolive_wall

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.example.ugolive_wall.player.LiveWallJavaScriptInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Test shadow of WebView that keeps every page load and script, where ShadowWebView keeps the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val loads = mutableListOf<String>()
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) { loads += url; super.loadUrl(url) }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

const val PLAYER_URL = "file:///android_asset/live-wall.html"

fun startPlayer(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.container(): ViewGroup = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

fun MainActivity.webView(): WebView = container().getChildAt(1) as WebView

fun WebView.recorded(): RecordingWebView = Shadow.extract(this)

/** The bridge that MainActivity registered on its WebView under the name the page uses. */
fun MainActivity.bridge(): LiveWallJavaScriptInterface =
    shadowOf(webView()).getJavascriptInterface("Android") as LiveWallJavaScriptInterface

/** Runs the main looper, with real time passing too, until [done] or the timeout. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    return true
}
