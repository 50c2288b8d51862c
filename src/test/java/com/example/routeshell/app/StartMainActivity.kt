package com.example.routeshell.app

import android.view.View
import com.example.routeshell.events
import com.example.routeshell.failureLayer
import com.example.routeshell.failureMessage
import com.example.routeshell.progressBar
import com.example.routeshell.splashImage
import com.example.routeshell.startShell
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity run in Robolectric, its host, printing what its screen holds once its
 * route probes end. Not a test (no assertions); surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
class StartMainActivity {
    @Test
    fun start() {
        val activity = startShell(MainActivity::class.java).get()
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        println("title: ${activity.title}")
        println("WebView loaded: ${activity.webView.url}")
        println("splash: ${shown(activity.splashImage)}, progress: ${shown(activity.progressBar)}, " +
            "failure view: ${shown(activity.failureLayer)} (text: ${activity.failureMessage})")
        events().forEach { println("event: $it") }
    }
}
