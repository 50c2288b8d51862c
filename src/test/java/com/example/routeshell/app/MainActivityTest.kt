/*
 * Robolectric tests that drive MainActivity through the WebViewClient, WebChromeClient, download
 * listener and NativeShell JavaScript interface it installs on its WebView. They then check
 * visible layers, started intents, toasts, dialogs, stored route history, logged events and the
 * last script run in the page. Each test gets a fresh class instance, so the lazy properties start
 * one shell per test, and every later property reads that same WebView. Bridge calls that need a
 * user answer reply "pending" and later deliver their result through evaluated JavaScript keyed by
 * the callback id.
 */
package com.example.routeshell.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.routeshell.core.routing.LastKnownGoodStore
import com.example.routeshell.core.web.NativeBridge
import com.example.routeshell.events
import com.example.routeshell.failureLayer
import com.example.routeshell.failureMessage
import com.example.routeshell.layers
import com.example.routeshell.progressBar
import com.example.routeshell.request
import com.example.routeshell.splashImage
import com.example.routeshell.startShell
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The host's part that Robolectric lacks: the WebView provider's file chooser result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * Returns the picked URI as a one-element array only for RESULT_OK with data. A cancel or a
     * null intent gives null.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    private val primary = "https://primary.samplebrand.example/"
    private val backup = "https://backup.samplebrand.example/"
    /**
     * startShell blocks until the route probes end, so the first use of any property below pays
     * for start-up.
     */
    private val controller by lazy { startShell(MainActivity::class.java) }
    private val activity by lazy { controller.get() }
    private val web by lazy { activity.webView }
    private val client by lazy { shadowOf(web).webViewClient }
    private val chrome by lazy { shadowOf(web).webChromeClient }
    /**
     * The bridge object registered under the name the page sees, called here directly as page
     * script would call it.
     */
    private val bridge by lazy { shadowOf(web).getJavascriptInterface("NativeShell") as NativeBridge }

    private fun lastScript() = shadowOf(web).lastEvaluatedJavascript
    private fun json(reply: String) = JSONObject(reply)
    /**
     * Runs main-looper work scheduled within the next second, such as UI updates posted after a
     * click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * A host-lookup failure, the error these tests use to trigger failover.
     */
    private fun webError() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    @Test
    fun pageLoadedHidesSplashAndRecordsSuccess() {
        assertEquals(primary, web.url)
        assertEquals(View.VISIBLE, activity.splashImage.visibility)
        // Finishing the page hides splash and progress and runs a viewport script. It also stores
        // primary as a successful route in the app's last-known-good store and logs page_loaded.
        client.onPageFinished(web, primary)
        idle()
        assertEquals(View.GONE, activity.splashImage.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertTrue(lastScript().contains("viewport"))
        assertTrue("primary" in LastKnownGoodStore(activity, "samplebrand").historySnapshot().successAtMillis)
        assertTrue(events().contains("page_loaded {routeId=primary}"))
    }

    @Test
    fun failoverExhaustionAndTheLockedFailureScreen() {
        // A network error on primary moves the WebView to backup. An HTTP 503 on backup then
        // leaves no route, so the generic failure text appears.
        client.onReceivedError(web, request(primary), webError())
        assertEquals(backup, web.url)
        client.onReceivedHttpError(web, request(backup), WebResourceResponse("text/html", "utf-8", 503, "Down", emptyMap(), null))
        assertEquals(View.VISIBLE, activity.failureLayer.visibility)
        assertEquals("No route is currently available.", activity.failureMessage)

        // The failure layer's child at index 1 only hides the layer here. Once backup has finished
        // loading, a later error keeps backup loaded and shows a different message instead of
        // failing over.
        activity.failureLayer.getChildAt(1).performClick()
        assertEquals(View.GONE, activity.failureLayer.visibility)
        client.onPageFinished(web, backup)
        client.onReceivedError(web, request(backup), webError())
        assertEquals(backup, web.url)
        assertTrue(activity.failureMessage.startsWith("当前线路暂时不可用"))

        // The child at index 2 clears the WebView cache, hides the layer and logs route_retry for
        // the current route.
        activity.failureLayer.getChildAt(2).performClick()
        assertTrue(shadowOf(web).wasClearCacheCalled())
        assertEquals(View.GONE, activity.failureLayer.visibility)
        assertTrue(events().contains("route_retry {routeId=backup}"))
    }

    @Test
    fun navigationPolicyExternalLinksAndPopups() {
        // A false return lets the WebView load a same-host URL. An external https URL is taken
        // over and sent to a browsable VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, request(backup + "page")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE))
        // A javascript: URL is consumed without starting anything, and the toast says it was
        // blocked.
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Navigation blocked", ShadowToast.getTextOfLatestToast())

        // No app takes the intent:// link, so its browser_fallback_url opens.
        val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("https://fallback.example/")).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            fallback, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        // With activity checking on, the zxing intent has no handler, so only the registered
        // fallback URL intent can start.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(
            web, request("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end")
        )
        assertEquals(Uri.parse("https://fallback.example/"), shadowOf(activity).nextStartedActivity.data)
        shadowOf(activity.application).checkActivities(false)
        // The started intent comes back with its selector removed and its flags at 0, so the
        // launch flags and SEL part written into the link are not kept.
        client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;launchFlags=0x10000000;SEL;component=evil/.Evil;end"))
        shadowOf(activity).nextStartedActivity.let { assertNull(it.selector); assertEquals(0, it.flags) }

        // Opens a popup through onCreateWindow's transport message and sends it a URL. An allowed
        // URL is loaded in the main WebView and the popup is destroyed, while a foreign one goes
        // to an external intent.
        fun popup(url: String): WebView {
            val transport = web.WebViewTransport()
            assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            return transport.webView!!.also { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, request(url)) }
        }
        assertTrue(shadowOf(popup(backup + "popup")).wasDestroyCalled())
        assertEquals(backup + "popup", web.url)
        popup("https://other.example/popup")
        assertEquals(Uri.parse("https://other.example/popup"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun backClosesFullscreenThenWebHistoryThenShellHistoryThenPageHistoryThenMovesTaskBack() {
        var hidden = 0
        // Back first hides fullscreen video, calling its hide callback once and showing the
        // WebView again.
        chrome.onShowCustomView(View(activity)) { hidden++ }
        activity.onBackPressed()
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, web.visibility)

        // Next, with WebView history available, back is a goBack on the WebView.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        shadowOf(web).setCanGoBack(false)
        // With no WebView history, back falls to the shell's own record of the visits the client
        // reported, and the test expects it to land on primary.
        client.doUpdateVisitedHistory(web, primary + "a", false)
        client.doUpdateVisitedHistory(web, "https://other.example/", false)
        activity.onBackPressed()
        assertEquals(primary, web.url)

        // Last, back asks the page to go back in script. On the reply false, the task is moved to
        // the background.
        activity.onBackPressed()
        assertTrue(lastScript().contains("window.history.back()"))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun fullscreenVideoHidesWebViewAndRestoresSystemUi() {
        // Captured so the test can check that hiding the custom view restores the exact system UI
        // flags.
        val before = activity.window.decorView.systemUiVisibility
        val video = View(activity)
        var hidden = 0
        chrome.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, web.visibility)
        assertEquals(activity.layers, video.parent)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // A second custom view shown while one is already up is refused by calling its own hide
        // callback at once.
        var secondHidden = 0
        chrome.onShowCustomView(View(activity)) { secondHidden++ }
        assertEquals(1, secondHidden)

        // onHideCustomView restores the WebView and the system UI but, unlike back, does not call
        // the first view's callback.
        chrome.onHideCustomView()
        assertEquals(View.VISIBLE, web.visibility)
        assertNull(video.parent)
        assertEquals(before, activity.window.decorView.systemUiVisibility)
        assertEquals(0, hidden)
    }

    @Test
    fun bridgeAppInfoClearCacheOpenExternalAndCallerCheck() {
        // getAppInfo returns a JSON string with the app id, version, shell version and current
        // route id.
        val info = json(bridge.getAppInfo())
        assertEquals("samplebrand", info.getString("appId"))
        assertEquals("1.0.0", info.getString("versionName"))
        assertEquals(1, info.getInt("versionCode"))
        assertEquals(1, info.getInt("shellVersion"))
        assertEquals("primary", info.getString("routeId"))

        assertTrue(json(bridge.clearCache()).getBoolean("ok"))
        assertTrue(shadowOf(web).wasClearCacheCalled())
        assertEquals("started", json(bridge.openExternal("https://other.example/doc")).getString("status"))
        assertEquals(Uri.parse("https://other.example/doc"), shadowOf(activity).nextStartedActivity.data)
        // openExternal starts web URLs and rejects a file: URL by its scheme.
        assertEquals("unsupported url scheme", json(bridge.openExternal("file:///etc/hosts")).getString("error"))

        // Once the WebView is on a foreign host, bridge calls are refused, so the caller check
        // follows the WebView's current URL.
        web.loadUrl("https://other.example/")
        assertEquals("bridge caller is not allowed", json(bridge.getAppInfo()).getString("error"))
    }

    @Test
    fun downloadsEnqueueAllowedUrlsOnly() {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // A bridge download on an allowed host is enqueued with DownloadManager and returns its
        // id. A foreign host is refused.
        val id = json(bridge.downloadFile(primary + "file.pdf")).getLong("downloadId")
        assertEquals(Uri.parse(primary + "file.pdf"), shadowOf(downloads.getRequest(id)).uri)
        assertEquals("download host not allowed", json(bridge.downloadFile("https://other.example/f")).getString("error"))

        val listener = shadowOf(web).downloadListener
        // The WebView's download listener applies the same rule: the backup URL is enqueued and
        // the foreign one is not. That makes two requests counting the bridge's one.
        listener.onDownloadStart(backup + "page.zip", null, null, null, 1)
        listener.onDownloadStart("https://other.example/page.zip", null, null, null, 1)
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun chooseImageAndFileUploadAnswerThePage() {
        // chooseImage starts a chooser for result and answers later. The answer is either the
        // picked URI, with slashes escaped as JSON writes them, or an error on cancel.
        assertEquals("pending", json(bridge.chooseImage("img1")).getString("status"))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://images/1")))
        assertTrue(lastScript().contains("""callbackId:"img1",result:{"ok":true,"uri":"content:\/\/images\/1"}"""))
        bridge.chooseImage("img2")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(lastScript().contains("""callbackId:"img2",result:{"ok":false,"error":"no image selected"}"""))

        var files: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // A true return means the shell owns the callback. The result intent goes through the
        // shadowed parseResult to the page's ValueCallback.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { files = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/2")))
        assertEquals(listOf(Uri.parse("content://files/2")), files?.toList())
    }

    @Test
    fun locationAskedAtRuntimeSentAndPermanentDenialAnsweredOnResume() {
        assertEquals("pending", json(bridge.getLocation("loc1")).getString("status"))
        // Granting fine location and giving the network provider a last known fix lets the answer,
        // sent with request code 1003 as the location request, carry those coordinates.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 1.5; longitude = 2.5 }
        )
        activity.onRequestPermissionsResult(1003, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(lastScript().contains("""callbackId:"loc1",result:{"ok":true,"latitude":1.5,"longitude":2.5"""))
        var geoAllowed: Boolean? = null
        // With the permission granted, the page's own geolocation prompt for the primary origin is
        // allowed at once.
        chrome.onGeolocationPermissionsShowPrompt(primary) { _, allow, _ -> geoAllowed = allow }
        assertEquals(true, geoAllowed)

        // After a denial the shell shows a dialog instead of asking again. Its positive button
        // followed by a resume gives the page the denied answer.
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.getLocation("loc2")
        assertEquals("需要定位权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        controller.pause().resume()
        assertTrue(lastScript().contains("""callbackId:"loc2",result:{"ok":false,"error":"location permission denied"}"""))
    }

    @Test
    fun notificationsAskedAtRuntimeAndPermanentDenialDialog() {
        assertEquals("pending", json(bridge.requestNotifications("n1")).getString("status"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // 1004 is the request code this test answers as the notification request. A grant replies
        // with granted true.
        activity.onRequestPermissionsResult(1004, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(lastScript().contains("""callbackId:"n1",result:{"ok":true,"granted":true}"""))

        bridge.requestNotifications("n2")
        activity.onRequestPermissionsResult(1004, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需要通知权限", shadowOf(dialog).title)
        // While the denial dialog is open, a resume sends nothing. Only the negative button
        // answers, with ok true and granted false.
        controller.pause().resume()
        assertFalse(lastScript().contains("n2"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(lastScript().contains("""callbackId:"n2",result:{"ok":true,"granted":false}"""))
    }
}
