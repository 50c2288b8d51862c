/*
 * Robolectric tests of the shell activity that check which route the WebView loads at startup,
 * reselecting a route through the NativeShell JavaScript bridge, posting diagnostics, and bridge
 * refusals. Each test assigns TestShellActivity.config before calling startShell. It then inspects
 * the activity's WebView, its shadowed bridge and clients, or the mock servers that received its
 * requests.
 */
package com.example.routeshell.core.web

import com.example.routeshell.Signer
import com.example.routeshell.TestShellActivity
import com.example.routeshell.httpsServer
import com.example.routeshell.idleUntil
import com.example.routeshell.request
import com.example.routeshell.route
import com.example.routeshell.server
import com.example.routeshell.startShell
import com.example.routeshell.testConfig
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellActivityTest {
    @Test
    fun startLoadsHealthyRouteFirstAndPriorityOrderWhenAllProbesFail() {
        val down = server(503)
        val up = server(200)
        TestShellActivity.config = testConfig(
            route("down", down.url("/").toString(), priority = 10) + "," + route("up", up.url("/").toString(), priority = 20)
        )
        // down answers 503 and up answers 200, so the healthy route is loaded even though down has
        // the lower priority number.
        assertEquals(up.url("/").toString(), startShell(TestShellActivity::class.java).get().webView.url)

        // Priority ascending, then weight descending.
        TestShellActivity.config = testConfig(
            route("late", down.url("/late").toString(), priority = 20, weight = 9) + "," +
                route("light", down.url("/light").toString(), weight = 1) + "," +
                route("heavy", down.url("/heavy").toString(), weight = 5)
        )
        // Every route points at the 503 server, so no probe succeeds. late has priority 20. light
        // and heavy use route's default priority, which must sort before 20 for this to hold, and
        // heavy wins with the higher weight, 5 against 1.
        assertEquals(down.url("/heavy").toString(), startShell(TestShellActivity::class.java).get().webView.url)
    }

    @Test
    fun reselectRouteLoadsTheRouteOfAFreshlyFetchedConfig() {
        val source = httpsServer()
        // The 404 is served to the fetch made at startup, and the signed version-5 envelope is
        // left for the fetch that reselection makes.
        source.enqueue(MockResponse().setResponseCode(404))
        source.enqueue(MockResponse().setBody(Signer.envelope(5, route("fresh", "http://localhost:1/fresh"))))
        TestShellActivity.config = testConfig(
            route("embedded", "http://localhost:1/"),
            ""","configSources":[{"id":"s1","url":"${source.url("/")}"}],"bridgeFeatures":{"routeReselect":true}"""
        )
        val web = startShell(TestShellActivity::class.java).get().webView
        // Waits for the startup fetch, so the 404 is used up before the bridge call.
        source.takeRequest()

        val bridge = shadowOf(web).getJavascriptInterface("NativeShell") as NativeBridge
        // The reply only says that reselection started, so the new URL is awaited with idleUntil.
        assertEquals("""{"ok":true,"status":"started"}""", bridge.reselectRoute())
        idleUntil { web.url == "http://localhost:1/fresh" }
    }

    @Test
    fun diagnosticsPostsEveryEventToTheEndpoint() {
        val endpoint = server()
        TestShellActivity.config = testConfig(route("only", "http://localhost:1/"), ""","diagnosticsEndpoint":"${endpoint.url("/d")}"""")
        startShell(TestShellActivity::class.java)
        // Reads posted bodies with a 5-second timeout each and skips other events until
        // route_selected. A timeout ends the sequence, and first then fails.
        val posted = generateSequence { endpoint.takeRequest(5, TimeUnit.SECONDS)?.body?.readUtf8() }
            .map { JSONObject(it) }.first { it.getString("event") == "route_selected" }
        assertEquals("app", posted.getString("appId"))
        assertEquals("only", posted.getJSONObject("fields").getString("routeId"))
    }

    @Test
    fun everyBridgeFeatureRefusesWhenItsFlagIsOff() {
        TestShellActivity.config = testConfig(route("only", "http://localhost:1/"))
        val web = startShell(TestShellActivity::class.java).get().webView
        val bridge = shadowOf(web).getJavascriptInterface("NativeShell") as NativeBridge
        mapOf(
            bridge.reselectRoute() to "route reselect disabled",
            bridge.clearCache() to "clear cache disabled",
            bridge.openExternal("https://other.example/") to "open external disabled",
            bridge.downloadFile("http://localhost:1/f") to "download disabled",
            bridge.chooseImage("c") to "choose image disabled",
            bridge.getLocation("c") to "location disabled",
            bridge.requestNotifications("c") to "notifications disabled",
        ).forEach { (reply, error) -> assertEquals(error, JSONObject(reply).getString("error")) }

        // Returning true means the WebView does not load the foreign host, and a toast is shown
        // instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://other.example/")))
        assertEquals("Navigation blocked", ShadowToast.getTextOfLatestToast())
        // No external activity is started for the blocked link.
        assertNull(shadowOf(web.context as TestShellActivity).nextStartedActivity)
        // Returning false refuses the request for a new window.
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, android.os.Message()))
    }
}
