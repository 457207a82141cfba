/*
 * Resolves the launcher activity through the package manager, starts it with its launch intent and
 * prints what the player screen holds. That covers the loaded URL, the Android bridge's class, the
 * PlayerView's state and the stored fingerprint. It then starts OfflineManagerActivity and prints
 * the text of every TextView under its content view.
 */
package com.example.ugolive_wall

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric, and prints what its two screens hold. Asserts
 * nothing: it is the README's start command, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails here if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher activity: ${launch.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // The launcher activity must be MainActivity, or this cast throws.
        val player = Robolectric.buildActivity(cls, launch).setup().get() as MainActivity
        val web = player.webView()
        val playerView = player.findViewById<PlayerView>(R.id.player_view)
        println("WebView page: ${shadowOf(web).lastLoadedUrl}")
        println("Bridge 'Android': ${shadowOf(web).getJavascriptInterface("Android")?.javaClass?.name}")
        println("PlayerView: ${if (playerView.visibility == android.view.View.VISIBLE) "visible" else "hidden"}, player ${playerView.player}")
        println("Fingerprint stored: ${player.db.getDeviceState("lw_fp")}")

        val manager = Robolectric.buildActivity(OfflineManagerActivity::class.java, Intent(app, OfflineManagerActivity::class.java)).setup().get()
        val texts = mutableListOf<String>()
        // Walks depth first, so a view's own text comes before its children's, in child order.
        fun collect(v: android.view.View) {
            if (v is TextView) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        // android.R.id.content holds the activity's own layout, so framework decor text is left
        // out.
        collect(manager.findViewById(android.R.id.content))
        println("Offline Manager:\n  " + texts.joinToString("\n  "))
    }
}
