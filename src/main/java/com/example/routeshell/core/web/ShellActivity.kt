/*
 * Shows a web app in one WebView and loads it from a list of route endpoints. When the main frame
 * fails before any page of the current route has finished loading, it moves on to the next route.
 * onCreate parses the configuration, builds the host policy and routing objects around one OkHttp
 * client, builds the views in code and starts resolveAndLoad; candidate routes are filtered,
 * probed and ordered into failoverQueue, which loadNextRoute drains while ShellWebViewClient
 * reports success or failure back. Bridge methods return okJson or errorJson strings at once, and
 * slower work such as image picking, location and notifications answers later through a
 * NativeShellResult event sent by sendBridgeCallback. Runtime permission requests are held in
 * pending fields, switch to a Settings dialog when a permission looks permanently denied, and are
 * answered on the first onResume after Settings was opened.
 */
package com.example.routeshell.core.web

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import com.example.routeshell.core.config.AppConfigParser
import com.example.routeshell.core.config.HostPolicy
import com.example.routeshell.core.config.ShellAppConfig
import com.example.routeshell.core.diagnostics.DiagnosticsReporter
import com.example.routeshell.core.routing.DnsTxtConfigResolver
import com.example.routeshell.core.routing.LastKnownGoodStore
import com.example.routeshell.core.routing.RouteConfigFetcher
import com.example.routeshell.core.routing.RouteConfigValidator
import com.example.routeshell.core.routing.RouteEndpoint
import com.example.routeshell.core.routing.RouteHealthProber
import com.example.routeshell.core.routing.RouteRepository
import com.example.routeshell.core.routing.RouteSelector
import com.example.routeshell.core.routing.SignatureVerifier
import com.example.routeshell.core.routing.TinkEd25519SignatureVerifier

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Subclasses supply only provideAppConfigJson; every view is built in code, so no layout resource
 * is read.
 */
abstract class ShellActivity : Activity() {

    /**
     * SupervisorJob keeps one failed child, such as the background route refresh, from cancelling
     * the others. Main.immediate runs launched code at once when the caller is already on the main
     * thread. The reporter is given this same scope, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var appConfig: ShellAppConfig
    /**
     * Internal rather than private, so code elsewhere in the module can check URLs against the
     * same allowed-host list.
     */
    internal lateinit var hostPolicy: HostPolicy
    private lateinit var store: LastKnownGoodStore
    private lateinit var repository: RouteRepository
    private lateinit var prober: RouteHealthProber
    private lateinit var selector: RouteSelector
    internal lateinit var reporter: DiagnosticsReporter

    private lateinit var rootLayout: FrameLayout
    internal lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var failureView: View
    private lateinit var failureText: TextView
    private var splashView: ImageView? = null

    /**
     * The route whose base URL was loaded last. It stays null until loadNextRoute first picks one,
     * and retryCurrentRoute then falls back to a full resolve.
     */
    private var currentRoute: RouteEndpoint? = null
    /**
     * Set by handleMainFrameFailure and cleared by markRouteLoadStarted, so that a later
     * onPageFinished for the failed load is not counted as a success.
     */
    private var currentLoadFailed = false
    /**
     * Becomes true once a page of the current route has finished loading. After that, main-frame
     * failures show the failure view and do not switch routes. loadNextRoute and resolveAndLoad
     * reset it.
     */
    private var routeLockedForSession = false
    /**
     * Candidates still untried in this resolution, best first. loadNextRoute removes the head on
     * each attempt, and loadRouteOrder replaces the whole list.
     */
    private var failoverQueue: MutableList<RouteEndpoint> = mutableListOf()
    /**
     * Reset to a route's base URL when that route starts loading, fed by doUpdateVisitedHistory
     * with allowed URLs, and read by back handling when the WebView has no history of its own.
     */
    private val shellBackHistory = ShellBackHistory()

    /**
     * Answered in onActivityResult. A new chooser request first answers the older one with null,
     * so the callback is answered only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingImageCallbackId: String? = null
    private var pendingLocationCallbackId: String? = null
    private var pendingNotificationCallbackId: String? = null
    /**
     * The WebView geolocation prompt waiting for the app's runtime location permission, together
     * with its origin. completeLocationPermission answers and clears both.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null

    private var customFullscreenView: View? = null
    private var customFullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * System UI flags saved when fullscreen video starts, and restored by hideFullscreenView.
     */
    private var previousSystemUiVisibility: Int = View.SYSTEM_UI_FLAG_VISIBLE
    private var systemBackCallback: OnBackInvokedCallback? = null
    /**
     * The permission kind whose Settings dialog is showing or whose Settings visit is still
     * waiting for an answer. The complete*Permission methods clear it only for their own kind.
     */
    private var awaitingSettingsPermission: PermissionKind? = null
    private var settingsOpened = false
    /**
     * Lower-cased host of the current route's base URL. When it is null, isActiveRouteUrl accepts
     * every URL.
     */
    private var activeRouteHost: String? = null

    /**
     * Called once, at the start of onCreate. Its result is parsed before any other setup runs.
     */
    abstract fun provideAppConfigJson(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The configuration and host policy must exist before anything below runs, because the
        // validator, the WebView clients and the route filter all read them.
        appConfig = AppConfigParser.parse(provideAppConfigJson())
        hostPolicy = HostPolicy(
            appConfig.allowedWebHosts,
            appConfig.allowLegacyCleartext
        )

        // One client is shared by the fetcher, the DNS TXT resolver, the prober and the reporter.
        // It allows 3 s to connect and 5 s per read, and the call timeout ends the whole request
        // after 7 s.
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .build()

        store = LastKnownGoodStore(this, appConfig.appId)
        val verifier: SignatureVerifier = TinkEd25519SignatureVerifier()
        repository = RouteRepository(
            appConfig,
            RouteConfigValidator(appConfig, hostPolicy, verifier),
            RouteConfigFetcher(client),
            DnsTxtConfigResolver(client),
            store
        )
        prober = RouteHealthProber(client)
        selector = RouteSelector()
        reporter = DiagnosticsReporter(appConfig, client, scope)

        // The order matters: setupUi creates webView, progress and failureView; setupWebView
        // configures that webView; resolveAndLoad then toggles progress and failureView and loads
        // the first route.
        setupUi()
        setupWebView()
        registerSystemBackCallback()
        resolveAndLoad(forceRemote = false)
    }

    /**
     * The back callback is removed and the WebView destroyed before the scope is cancelled.
     * Cancelling the scope stops probing or loading still in flight.
     */
    override fun onDestroy() {
        unregisterSystemBackCallback()
        webView.destroy()
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Answers a permission request that is waiting on a Settings visit, using the permission
        // state found on return.
        retryPermissionAfterSettings()
    }

    /**
     * On API 33 and later the registered OnBackInvokedCallback also calls handleSystemBack, so
     * every back path ends in the same place.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        handleSystemBack()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleSystemBack()
            // Returning true marks the back key as handled, so the default key handling is not
            // run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun registerSystemBackCallback() {
        // OnBackInvokedDispatcher exists only from API 33 (Tiramisu); older versions rely on
        // onBackPressed and onKeyDown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val callback = OnBackInvokedCallback { handleSystemBack() }
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            callback
        )
        // Kept so that unregisterSystemBackCallback can remove this same instance.
        systemBackCallback = callback
    }

    private fun unregisterSystemBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        systemBackCallback?.let { callback ->
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
        }
        systemBackCallback = null
    }

    private fun setupWebView() {
        // This is a static switch, so it turns off remote debugging for every WebView in the
        // process, popups included.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = false
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = true
            // An https page may not load any http subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Multiple windows are enabled so window.open reaches onCreateWindow, where popups are
            // handed to PopupWebViewClient.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }

        webView.setBackgroundColor(Color.WHITE)
        webView.setPadding(0, 0, 0, 0)
        webView.clipToPadding = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Page scripts see this NativeBridge object, built with the activity, as the global
        // NativeShell.
        webView.addJavascriptInterface(NativeBridge(this), "NativeShell")
        webView.webViewClient = ShellWebViewClient()
        webView.webChromeClient = ShellChromeClient()
        webView.setDownloadListener(ShellDownloadListener())
    }

    private fun setupUi() {
        // The order of the addView calls below sets the stacking: WebView at the bottom, then the
        // failure panel, the spinner, and the splash image on top.
        rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(0, 0, 0, 0)
            clipToPadding = false
        }

        webView = WebView(this).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(0, 0, 0, 0)
            clipToPadding = false
        }
        progress = ProgressBar(this).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        failureText = TextView(this).apply {
            text = "Connection unavailable"
            gravity = Gravity.CENTER
            textSize = 16f
        }
        val retry = Button(this).apply {
            text = "重试当前线路"
            // Reloads the same route's base URL without fetching or probing routes again.
            setOnClickListener { retryCurrentRoute() }
        }
        val clearCache = Button(this).apply {
            text = "清缓存并重试"
            setOnClickListener {
                // Passing true also deletes the WebView's disk cache before the retry.
                webView.clearCache(true)
                retryCurrentRoute()
            }
        }
        failureView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            // setPadding takes raw pixels, not density-independent units.
            setPadding(48, 48, 48, 48)
            addView(failureText, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(retry)
            addView(clearCache)
        }

        rootLayout.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        rootLayout.addView(failureView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        rootLayout.addView(progress, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        // Added last, so it covers the WebView until hideSplashView fades it out after the first
        // successful page or a failure.
        createSplashView()?.let { splash ->
            splashView = splash
            rootLayout.addView(splash, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }

        setContentView(rootLayout)
    }

    private fun createSplashView(): ImageView? {
        // getIdentifier returns 0 when the app has no drawable named shell_splash; the activity
        // then runs without a splash.
        val splashId = resources.getIdentifier("shell_splash", "drawable", packageName)
        if (splashId == 0) return null
        return ImageView(this).apply {
            setImageResource(splashId)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.WHITE)
            contentDescription = null
        }
    }

    /**
     * Fades the splash over 180 ms and sets it to GONE when the fade ends. A second call after
     * that returns early.
     */
    private fun hideSplashView() {
        val splash = splashView ?: return
        if (splash.visibility == View.GONE) return
        splash.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction {
                splash.visibility = View.GONE
            }
            .start()
    }

    private fun handleSystemBack() {
        // The order of back handling is: leave fullscreen video, then WebView history, then the
        // shell's own history, then the page's history.back(), and finally send the task to the
        // background instead of finishing the activity.
        if (hideFullscreenView(notifyPage = true)) return
        if (!::webView.isInitialized) {
            moveTaskToBack(true)
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        // Used when the WebView's own back list is empty, for example right after a route's base
        // URL was loaded with loadUrl.
        if (goBackUsingShellHistory()) return

        webView.evaluateJavascript(
            """
            (function() {
                try {
                    if (window.history && window.history.length > 1) {
                        window.history.back();
                        return true;
                    }
                } catch (e) {}
                return false;
            })();
            """.trimIndent()
        ) { result ->
            if (result == "true") return@evaluateJavascript
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // moveTaskToBack keeps the activity and its loaded page alive instead of
                // destroying them.
                moveTaskToBack(true)
            }
        }
    }

    private fun goBackUsingShellHistory(): Boolean {
        if (!shellBackHistory.canGoBack()) return false
        val previous = shellBackHistory.previousUrl() ?: return false
        // An entry the host policy now rejects is not loaded; back handling then moves on to the
        // script step.
        if (!hostPolicy.isUrlAllowed(previous)) return false
        webView.loadUrl(previous)
        return true
    }

    private fun showFullscreenView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only one custom view is shown at a time. A second request is refused at once by telling
        // its callback that it was hidden.
        if (customFullscreenView != null) {
            callback.onCustomViewHidden()
            return
        }
        previousSystemUiVisibility = window.decorView.systemUiVisibility
        customFullscreenView = view
        customFullscreenCallback = callback
        webView.visibility = View.GONE
        rootLayout.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Immersive sticky mode hides the status and navigation bars and lets the video lay out
        // under them. A swipe brings the bars back only for a moment.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Returns false when no custom view is showing, which lets handleSystemBack go on to
     * navigation.
     */
    private fun hideFullscreenView(notifyPage: Boolean = true): Boolean {
        val view = customFullscreenView ?: return false
        rootLayout.removeView(view)
        customFullscreenView = null
        webView.visibility = View.VISIBLE
        window.decorView.systemUiVisibility = previousSystemUiVisibility
        // notifyPage is true when the shell closes the view itself, for example on back, so the
        // page's player learns of it. It is false when WebView asked for the hide through
        // onHideCustomView.
        if (notifyPage) {
            customFullscreenCallback?.onCustomViewHidden()
        }
        customFullscreenCallback = null
        return true
    }

    /**
     * Routing flow.
     *
     * Loads the cached route list (or, when forced, the freshly fetched remote
     * list), then refreshes the remote route config in the background. Routes are
     * probed in parallel and ordered for failover.
     */
    private fun resolveAndLoad(forceRemote: Boolean) {
        // A new resolution always starts unlocked, so its routes can fail over again.
        routeLockedForSession = false
        progress.visibility = View.VISIBLE
        failureView.visibility = View.GONE
        scope.launch {
            val routes = if (forceRemote) {
                // A forced reselect uses the freshly refreshed list. If the refresh gives null, it
                // falls back to the repository's initial routes.
                repository.refreshRemoteRoutes()?.routes ?: repository.initialRoutes()
            } else repository.initialRoutes()

            loadRouteOrder(routes)

            // In the normal path the refresh starts only after loadRouteOrder has probed and begun
            // loading a route. Its result is not loaded now; only a diagnostics event records it.
            if (!forceRemote) {
                // Refresh the remote route config in the background.
                scope.launch {
                    val refreshed = repository.refreshRemoteRoutes()
                    if (refreshed != null) reporter.event("route_config_refreshed", mapOf("source" to refreshed.source))
                }
            }
        }
    }

    private suspend fun loadRouteOrder(routes: List<RouteEndpoint>) {
        // A route enters the queue only when it is enabled and both its base URL and its health
        // URL pass the host policy.
        val allowed = routes.filter {
            it.enabled &&
                hostPolicy.isUrlAllowed(it.baseUrl) &&
                hostPolicy.isUrlAllowed(it.healthUrl)
        }
        // This replaces the whole queue, so routes left over from an earlier resolution are
        // dropped.
        failoverQueue = selectRoutes(allowed).toMutableList()
        loadNextRoute("initial")
    }

    private suspend fun selectRoutes(routes: List<RouteEndpoint>): List<RouteEndpoint> {
        // With no candidates the queue stays empty, and loadNextRoute goes straight to the failure
        // view.
        if (routes.isEmpty()) return emptyList()
        val probes = coroutineScope {
            // Every route is probed at the same time. coroutineScope waits for all of them, and
            // awaitAll returns the results in the same order as routes.
            routes.map { route -> async { prober.probe(route) } }.awaitAll()
        }
        // The selector gets the probe results together with the store's success and failure
        // history.
        val ordered = selector.orderForFailover(probes, store.historySnapshot())
        if (ordered.isNotEmpty()) {
            reporter.event("route_probe_complete", mapOf("healthy" to ordered.size.toString()))
            return ordered
        }
        reporter.event("route_probe_all_failed")
        // When the selector returns nothing, every candidate is still tried: lowest priority
        // first, then higher weight first. For example, A(priority 1, weight 5), B(1, 10) and C(0,
        // 1) are tried as C, B, A.
        return routes.sortedWith(compareBy<RouteEndpoint>({ it.priority }).thenByDescending { it.weight })
    }

    /**
     * Takes the head of failoverQueue. reason is "initial" for the first pick; after a failure it
     * is that failure's text, so the events show why each route was chosen.
     */
    private fun loadNextRoute(reason: String) {
        val next = failoverQueue.removeFirstOrNull()
        if (next == null) {
            progress.visibility = View.GONE
            showFailure("No route is currently available.")
            reporter.event("route_exhausted", mapOf("reason" to reason))
            return
        }
        currentRoute = next
        routeLockedForSession = false
        // Clears the failed flag, records the expected host and restarts shell history before the
        // load begins, so callbacks for this load are judged against the new route.
        markRouteLoadStarted(next)
        progress.visibility = View.VISIBLE
        failureView.visibility = View.GONE
        reporter.event("route_selected", mapOf("routeId" to next.id, "reason" to reason))
        webView.loadUrl(next.baseUrl)
    }

    private fun showFailure(message: String) {
        // The splash sits above the failure panel, so it has to be hidden for the panel to show.
        hideSplashView()
        failureText.text = message
        failureView.visibility = View.VISIBLE
    }

    /**
     * Called only for main-frame failures on the active route's host. It records the failure in
     * the store before deciding whether to move on.
     */
    private fun handleMainFrameFailure(reason: String) {
        currentLoadFailed = true
        currentRoute?.let {
            store.recordFailure(it.id)
            reporter.event("route_failed", mapOf("routeId" to it.id, "reason" to reason))
        }
        // Once a page of this route has loaded in this session, a later failure does not switch
        // routes. For example, route A loads, the user browses, then a 502 arrives: the failure
        // view appears and B is not tried.
        if (routeLockedForSession) {
            progress.visibility = View.GONE
            showFailure("当前线路暂时不可用。请重试当前线路，或重新打开 App 后重新选择线路。")
        } else {
            loadNextRoute(reason)
        }
    }

    private fun retryCurrentRoute() {
        // With no route chosen yet, this runs a full non-forced resolve instead.
        val route = currentRoute ?: return resolveAndLoad(forceRemote = false)
        progress.visibility = View.VISIBLE
        failureView.visibility = View.GONE
        // routeLockedForSession is left as it is, so a failed retry is handled like the failure
        // before it: the failure view when locked, otherwise the next queued route.
        markRouteLoadStarted(route)
        reporter.event("route_retry", mapOf("routeId" to route.id))
        webView.loadUrl(route.baseUrl)
    }

    private fun markRouteLoadStarted(route: RouteEndpoint) {
        currentLoadFailed = false
        // runCatching turns a parse exception into null, and so does a URL without a host. A null
        // host makes isActiveRouteUrl accept every URL.
        activeRouteHost = runCatching { Uri.parse(route.baseUrl).host?.lowercase() }.getOrNull()
        shellBackHistory.reset(route.baseUrl)
    }

    private fun isActiveRouteUrl(url: String): Boolean {
        val expected = activeRouteHost ?: return true
        val actual = runCatching { Uri.parse(url).host?.lowercase() }.getOrNull()
        return actual == expected
    }

    /**
     * Adds or extends the viewport meta tag when it lacks width=device-width. For example, content
     * "initial-scale=1" becomes
     * "initial-scale=1,width=device-width,initial-scale=1,viewport-fit=cover". It also zeroes page
     * margins and hides horizontal overflow. The script swallows its own errors and its result is
     * discarded.
     */
    private fun injectViewportCleanup(view: WebView) {
        view.evaluateJavascript(
            """
            (function() {
                try {
                    var head = document.head || document.getElementsByTagName('head')[0];
                    var viewport = document.querySelector('meta[name="viewport"]');
                    if (!viewport && head) {
                        viewport = document.createElement('meta');
                        viewport.name = 'viewport';
                        head.appendChild(viewport);
                    }
                    if (viewport) {
                        var content = viewport.getAttribute('content') || '';
                        if (content.indexOf('width=device-width') === -1) {
                            viewport.setAttribute('content', (content ? content + ',' : '') + 'width=device-width,initial-scale=1,viewport-fit=cover');
                        }
                    }
                    document.documentElement.style.margin = '0';
                    document.documentElement.style.padding = '0';
                    document.documentElement.style.width = '100%';
                    document.documentElement.style.maxWidth = '100%';
                    document.documentElement.style.overflowX = 'hidden';
                    if (document.body) {
                        document.body.style.margin = '0';
                        document.body.style.padding = '0';
                        document.body.style.width = '100%';
                        document.body.style.maxWidth = '100%';
                        document.body.style.overflowX = 'hidden';
                    }
                } catch (e) {}
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Lets callers outside this class check that the page now shown is on an allowed host. It is
     * false when the WebView has no URL yet.
     */
    fun isBridgeCallerAllowed(): Boolean {
        val currentUrl = webView.url ?: return false
        return hostPolicy.isUrlAllowed(currentUrl)
    }

    /**
     * org.json drops a key whose value is null, so routeId is missing from the answer until a
     * route has been chosen.
     */
    fun bridgeGetAppInfo(): String {
        return okJson(
            "appId" to appConfig.appId,
            "versionName" to appConfig.version.name,
            "versionCode" to appConfig.version.code,
            "shellVersion" to appConfig.shellVersion,
            "routeId" to currentRoute?.id
        )
    }

    fun bridgeReselectRoute(): String {
        if (!appConfig.bridgeFeatures.routeReselect) return errorJson("route reselect disabled")
        // Only starts a forced resolve on the main thread; the caller gets "started" and never
        // learns which route is chosen.
        runOnUiThread { resolveAndLoad(forceRemote = true) }
        return okJson("status" to "started")
    }

    fun bridgeClearCache(): String {
        if (!appConfig.bridgeFeatures.clearCache) return errorJson("clear cache disabled")
        runOnUiThread {
            webView.clearCache(true)
            Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show()
        }
        return okJson()
    }

    /**
     * The feature flag and link policy are checked here so that the caller gets an error at once.
     * launchExternalUrl checks the policy again on the main thread.
     */
    fun bridgeOpenExternal(url: String): String {
        if (!appConfig.bridgeFeatures.openExternal) return errorJson("open external disabled")
        if (!ExternalLinkPolicy.canOpen(url)) return errorJson("unsupported url scheme")
        runOnUiThread { launchExternalUrl(url, "bridge") }
        return okJson("status" to "started")
    }

    /**
     * Returns whether an activity was started, either for the URL itself or for its fallback.
     * Rejections log only the scheme, not the full URL.
     */
    internal fun launchExternalUrl(url: String, source: String): Boolean {
        if (!ExternalLinkPolicy.canOpen(url)) {
            reporter.event(
                "external_link_rejected",
                mapOf("source" to source, "scheme" to ExternalLinkPolicy.schemeOf(url).orEmpty())
            )
            Toast.makeText(this, "External link blocked", Toast.LENGTH_SHORT).show()
            return false
        }
        val intent = createExternalIntent(url) ?: return false
        return startExternalIntent(intent, url, source)
    }

    private fun createExternalIntent(url: String): Intent? {
        return runCatching {
            if (url.startsWith("intent://", ignoreCase = true)) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // Clearing component and selector leaves the intent implicit, so it can
                    // resolve only to activities that accept the BROWSABLE category. Clearing
                    // flags drops any flags encoded in the URI.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                    flags = 0
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                }
            }
        }.getOrElse {
            reporter.event(
                "external_link_parse_failed",
                mapOf("scheme" to ExternalLinkPolicy.schemeOf(url).orEmpty())
            )
            Toast.makeText(this, "Cannot open external link", Toast.LENGTH_SHORT).show()
            null
        }
    }

    /**
     * startActivity throws when no app can handle the intent, and the failure branch below catches
     * that.
     */
    private fun startExternalIntent(intent: Intent, originalUrl: String, source: String): Boolean {
        return runCatching {
            startActivity(intent)
            reporter.event(
                "external_link_opened",
                mapOf("source" to source, "scheme" to ExternalLinkPolicy.schemeOf(originalUrl).orEmpty())
            )
            true
        }.getOrElse { error ->
            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
            // The fallback must be non-blank, differ from the URL that just failed and pass the
            // link policy. It goes back through launchExternalUrl with the source suffixed, for
            // example "navigation_fallback".
            if (!fallbackUrl.isNullOrBlank() &&
                fallbackUrl != originalUrl &&
                ExternalLinkPolicy.canOpen(fallbackUrl)
            ) {
                launchExternalUrl(fallbackUrl, "${source}_fallback")
            } else {
                reporter.event(
                    "external_link_failed",
                    mapOf(
                        "source" to source,
                        "scheme" to ExternalLinkPolicy.schemeOf(originalUrl).orEmpty(),
                        "reason" to (error.message ?: "activity_not_found")
                    )
                )
                Toast.makeText(this, "Cannot open external link", Toast.LENGTH_SHORT).show()
                false
            }
        }
    }

    /**
     * Also used by ShellDownloadListener. The URL must pass the feature flag and the host policy.
     * The id from DownloadManager is returned as downloadId.
     */
    fun bridgeDownloadFile(url: String): String {
        if (!appConfig.bridgeFeatures.downloadFile) return errorJson("download disabled")
        if (!hostPolicy.isUrlAllowed(url)) return errorJson("download host not allowed")
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(request)
        return okJson("downloadId" to id)
    }

    fun bridgeChooseImage(callbackId: String): String {
        if (!appConfig.bridgeFeatures.chooseImage) return errorJson("choose image disabled")
        // Stored before the picker opens. A later call replaces the id, and onActivityResult
        // answers only the id stored at that time.
        pendingImageCallbackId = callbackId
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        runOnUiThread {
            runCatching {
                startActivityForResult(Intent.createChooser(intent, "Choose image"), REQ_PICK_IMAGE)
            }.onFailure {
                sendBridgeCallback(callbackId, errorJson(it.message ?: "image picker failed"))
            }
        }
        // Returns at once; the chosen URI or an error arrives later as a NativeShellResult event.
        return okJson("status" to "pending")
    }

    fun bridgeGetLocation(callbackId: String): String {
        if (!appConfig.bridgeFeatures.location) return errorJson("location disabled")
        // Without permission the id is held and the answer comes from completeLocationPermission.
        // With permission the answer is sent through the callback straight away, and the return
        // value says "sent".
        if (!hasLocationPermission()) {
            pendingLocationCallbackId = callbackId
            requestLocationPermissionOrSettings()
            return okJson("status" to "pending")
        }
        sendBridgeCallback(callbackId, locationJson())
        return okJson("status" to "sent")
    }

    fun bridgeRequestNotifications(callbackId: String): String {
        if (!appConfig.bridgeFeatures.notifications) return errorJson("notifications disabled")
        // Below API 33 no runtime notification permission exists, so the request is answered as
        // granted at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            sendBridgeCallback(callbackId, okJson("granted" to true))
            return okJson("status" to "sent")
        }
        pendingNotificationCallbackId = callbackId
        requestNotificationPermissionOrSettings()
        return okJson("status" to "pending")
    }

    /**
     * Uses only the last cached location; no new fix is requested. accuracy is in meters.
     */
    private fun locationJson(): String {
        val location = getLastKnownLocation()
        return if (location != null) {
            okJson(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "accuracy" to location.accuracy
            )
        } else {
            errorJson("no location available")
        }
    }

    private fun getLastKnownLocation(): Location? {
        if (!hasLocationPermission()) return null
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        return runCatching {
            // The network provider is tried before GPS. The first enabled provider with a cached
            // fix wins, and any exception, such as a revoked permission, gives null.
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
                .firstNotNullOfOrNull { provider ->
                    if (lm.isProviderEnabled(provider)) lm.getLastKnownLocation(provider) else null
                }
        }.getOrNull()
    }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location is enough.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun sendBridgeCallback(callbackId: String, resultJson: String) {
        // JSONObject.quote makes the id a valid JavaScript string literal. resultJson is inserted
        // as it is, since okJson and errorJson always produce a JSON object, which is valid
        // script. For example, detail becomes {callbackId:"7",result:{"ok":true,...}}.
        val script = "window.dispatchEvent(new CustomEvent('NativeShellResult',{detail:{callbackId:${JSONObject.quote(callbackId)},result:$resultJson}}));"
        // The script is run on the main thread, so this can be called from any thread.
        runOnUiThread {
            webView.evaluateJavascript(script, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_FILE_CHOOSER) {
            // parseResult gives null when the user cancels, and that null is passed on to the
            // page.
            val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            filePathCallback?.onReceiveValue(result)
            filePathCallback = null
        }
        if (requestCode == REQ_PICK_IMAGE) {
            val callbackId = pendingImageCallbackId
            // The id is cleared before the answer is sent, so each pick is answered once. A
            // cancelled picker answers "no image selected".
            pendingImageCallbackId = null
            if (callbackId != null) {
                val uri = if (resultCode == RESULT_OK) data?.data?.toString() else null
                sendBridgeCallback(
                    callbackId,
                    if (uri != null) okJson("uri" to uri) else errorJson("no image selected")
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_LOCATION) {
            // Either permission counts as granted, so a user who allows only approximate location
            // still gets location. An empty result array, as on a cancelled request, counts as not
            // granted unless the permission is already held.
            val granted = hasLocationPermission() || grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                completeLocationPermission(granted = true)
            } else if (isLocationPermanentlyDenied()) {
                showSettingsDialog(PermissionKind.LOCATION)
            } else {
                completeLocationPermission(granted = false)
            }
        }
        if (requestCode == REQ_NOTIFICATIONS) {
            // firstOrNull is null when the request was cancelled with no results, which counts as
            // denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted) {
                completeNotificationPermission(granted = true)
            } else if (isNotificationPermanentlyDenied()) {
                showSettingsDialog(PermissionKind.NOTIFICATION)
            } else {
                completeNotificationPermission(granted = false)
            }
        }
    }

    private fun requestLocationPermissionOrSettings() {
        runOnUiThread {
            if (isLocationPermanentlyDenied()) {
                showSettingsDialog(PermissionKind.LOCATION)
            } else {
                // The system offers no rationale both before the first request and after a final
                // denial. This stored flag is what tells those two cases apart.
                markPermissionAsked(PermissionKind.LOCATION)
                requestPermissions(LOCATION_PERMISSIONS, REQ_LOCATION)
            }
        }
    }

    private fun requestNotificationPermissionOrSettings() {
        runOnUiThread {
            // Below API 33 there is nothing to ask, so the request completes as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                completeNotificationPermission(granted = true)
            } else if (isNotificationPermanentlyDenied()) {
                showSettingsDialog(PermissionKind.NOTIFICATION)
            } else {
                markPermissionAsked(PermissionKind.NOTIFICATION)
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
            }
        }
    }

    private fun completeLocationPermission(granted: Boolean) {
        // Answers the WebView geolocation prompt without asking WebView to remember the decision,
        // then the bridge caller, and clears both so neither is answered twice.
        pendingGeoCallback?.invoke(pendingGeoOrigin ?: "", granted, false)
        pendingGeoCallback = null
        pendingGeoOrigin = null
        pendingLocationCallbackId?.let { callbackId ->
            sendBridgeCallback(callbackId, if (granted) locationJson() else errorJson("location permission denied"))
        }
        pendingLocationCallbackId = null
        // Clears the Settings marker only when it belongs to location, so a pending notification
        // Settings visit is not lost.
        if (awaitingSettingsPermission == PermissionKind.LOCATION) awaitingSettingsPermission = null
    }

    private fun completeNotificationPermission(granted: Boolean) {
        pendingNotificationCallbackId?.let { callbackId ->
            sendBridgeCallback(callbackId, okJson("granted" to granted))
        }
        pendingNotificationCallbackId = null
        if (awaitingSettingsPermission == PermissionKind.NOTIFICATION) awaitingSettingsPermission = null
    }

    private fun showSettingsDialog(kind: PermissionKind) {
        // This stops a second dialog for the same kind from stacking. awaitingSettingsPermission
        // stays set while the user is in Settings and is resolved on the first onResume after
        // "去设置" opens it; cancelling the dialog answers as denied.
        if (awaitingSettingsPermission == kind) return
        awaitingSettingsPermission = kind
        // Answers the waiting request as denied. Both the cancel button and dismissing the dialog
        // use it.
        val deny = {
            when (kind) {
                PermissionKind.LOCATION -> completeLocationPermission(granted = false)
                PermissionKind.NOTIFICATION -> completeNotificationPermission(granted = false)
            }
        }
        val (message, title) = when (kind) {
            PermissionKind.LOCATION -> "定位权限已被拒绝。请在系统设置中开启权限后继续使用。" to "需要定位权限"
            PermissionKind.NOTIFICATION -> "通知权限已被拒绝。请在系统设置中开启权限后继续使用。" to "需要通知权限"
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("去设置") { _, _ -> settingsOpened = true; openAppSettings() }
            .setNegativeButton("取消") { _, _ -> deny() }
            .setOnCancelListener { deny() }
            .show()
    }

    /**
     * Once Settings was opened, the waiting request is answered with whatever permission state
     * exists on resume. Answering also clears awaitingSettingsPermission, so this runs once per
     * Settings visit.
     */
    private fun retryPermissionAfterSettings() {
        // Cleared first, so a later onResume without a new Settings visit does nothing.
        if (!settingsOpened) return
        settingsOpened = false
        val kind = awaitingSettingsPermission ?: return
        when (kind) {
            PermissionKind.LOCATION -> completeLocationPermission(hasLocationPermission())
            PermissionKind.NOTIFICATION -> completeNotificationPermission(hasNotificationPermission())
        }
    }

    private fun openAppSettings() {
        // Opens this app's own details page, where the user can grant the permission.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", packageName, null))
        startActivity(intent)
    }

    private fun hasNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun isLocationPermanentlyDenied(): Boolean {
        // Counts as permanently denied only when the permission is missing, the system gives no
        // rationale for either location permission, and the app has asked before.
        if (hasLocationPermission()) return false
        val rationaleAvailable = LOCATION_PERMISSIONS.any { shouldShowRequestPermissionRationale(it) }
        return !rationaleAvailable && permissionAskedBefore(PermissionKind.LOCATION)
    }

    private fun isNotificationPermanentlyDenied(): Boolean {
        // Never true below API 33 or when the permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasNotificationPermission()) return false
        val rationaleAvailable = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        return !rationaleAvailable && permissionAskedBefore(PermissionKind.NOTIFICATION)
    }

    private fun permissionAskedBefore(kind: PermissionKind): Boolean {
        // Keys are asked_LOCATION and asked_NOTIFICATION in the route_shell_permissions
        // preferences. They default to false and last across launches.
        return getSharedPreferences("route_shell_permissions", MODE_PRIVATE).getBoolean("asked_${kind.name}", false)
    }

    private fun markPermissionAsked(kind: PermissionKind) {
        getSharedPreferences("route_shell_permissions", MODE_PRIVATE)
            .edit()
            .putBoolean("asked_${kind.name}", true)
            .apply()
    }

    private enum class PermissionKind {
        LOCATION,
        NOTIFICATION
    }

    private inner class ShellWebViewClient : WebViewClient() {
        /**
         * Subframe navigations are always left to WebView. Main-frame URLs load when the host
         * policy allows them; otherwise they go to an external app when allowed, or are blocked.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (!request.isForMainFrame) return false
            val url = request.url.toString()
            if (hostPolicy.isUrlAllowed(url)) return false
            if (appConfig.bridgeFeatures.openExternal && ExternalLinkPolicy.canOpen(url)) {
                launchExternalUrl(url, "navigation")
                // Returning true cancels the load in the WebView whether or not an external app
                // opened.
                return true
            }
            reporter.event("navigation_blocked", mapOf("host" to request.url.host))
            Toast.makeText(this@ShellActivity, "Navigation blocked", Toast.LENGTH_SHORT).show()
            return true
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            // Only allowed URLs reach the shell's back history, so back never leads to a blocked
            // host.
            if (hostPolicy.isUrlAllowed(url)) {
                shellBackHistory.record(url, isReload)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            // WebView also reports a finish after a failed load, so only a finish on the active
            // route's host with no failure since the load began counts as a success and locks the
            // route.
            if (isActiveRouteUrl(url) && !currentLoadFailed) {
                injectViewportCleanup(view)
                progress.visibility = View.GONE
                hideSplashView()
                routeLockedForSession = true
                currentRoute?.let {
                    store.recordSuccess(it.id)
                    reporter.event("page_loaded", mapOf("routeId" to it.id))
                }
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Subresource errors and errors on other hosts are ignored. The reason carries the
            // WebView error code, for example web_error_-2 for a failed host lookup.
            if (request.isForMainFrame && isActiveRouteUrl(request.url.toString())) {
                handleMainFrameFailure("web_error_${error.errorCode}")
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // Only 5xx main-frame responses trigger failover. A 404 page is shown and can still
            // lock the route. For example, a 503 becomes the reason "http_503".
            if (request.isForMainFrame &&
                errorResponse.statusCode >= 500 &&
                isActiveRouteUrl(request.url.toString())
            ) {
                handleMainFrameFailure("http_${errorResponse.statusCode}")
            }
        }
    }

    private inner class ShellChromeClient : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            showFullscreenView(view, callback)
        }

        override fun onHideCustomView() {
            hideFullscreenView(notifyPage = false)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning false here makes WebView cancel the chooser, so the page gets no files.
            if (!appConfig.bridgeFeatures.fileUpload) return false
            // An older chooser still waiting is answered with null first, so it does not hang.
            this@ShellActivity.filePathCallback?.onReceiveValue(null)
            this@ShellActivity.filePathCallback = filePathCallback
            return try {
                startActivityForResult(fileChooserParams.createIntent(), REQ_FILE_CHOOSER)
                true
            } catch (_: Throwable) {
                // If no picker can be started, the callback is cleared and answered with null, so
                // it is still answered exactly once.
                this@ShellActivity.filePathCallback = null
                filePathCallback.onReceiveValue(null)
                false
            }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // With external opening disabled, window.open gets no new window.
            if (!appConfig.bridgeFeatures.openExternal) return false
            val popup = WebView(this@ShellActivity).apply {
                // The popup's navigation is handed to PopupWebViewClient instead of being shown.
                webViewClient = PopupWebViewClient(this@ShellActivity)
            }
            // The popup WebView is returned through the transport message and never added to the
            // layout. Its first navigation goes to the main WebView, an external app or nowhere,
            // and then the popup is destroyed.
            val transport = resultMsg.obj as WebView.WebViewTransport
            // The transport hands the popup to WebView, and sendToTarget completes the window
            // creation.
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            // Destroys whichever WebView the page closed, which is the popup created above.
            window.destroy()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Origins outside the host policy, or any origin while location is disabled, are
            // denied without WebView remembering the decision.
            if (!appConfig.bridgeFeatures.location || !hostPolicy.isUrlAllowed(origin)) {
                callback.invoke(origin, false, false)
                return
            }
            if (hasLocationPermission()) {
                callback.invoke(origin, true, false)
            } else {
                // A second prompt while one is waiting replaces the stored origin and callback.
                this@ShellActivity.pendingGeoOrigin = origin
                this@ShellActivity.pendingGeoCallback = callback
                requestLocationPermissionOrSettings()
            }
        }
    }

    private inner class ShellDownloadListener : DownloadListener {
        override fun onDownloadStart(
            url: String,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            // Downloads from hosts that are not allowed, or any download while the feature is off,
            // are ignored without notice. The JSON returned by bridgeDownloadFile is discarded
            // here.
            if (appConfig.bridgeFeatures.downloadFile && hostPolicy.isUrlAllowed(url)) {
                bridgeDownloadFile(url)
            }
        }
    }

    companion object {
        /**
         * Request codes tell apart the results arriving in onActivityResult and
         * onRequestPermissionsResult, so they must differ from each other.
         */
        private const val REQ_FILE_CHOOSER = 1001
        private const val REQ_PICK_IMAGE = 1002
        private const val REQ_LOCATION = 1003
        private const val REQ_NOTIFICATIONS = 1004
        /**
         * Fine and coarse location are requested together; the user may allow only coarse.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        /**
         * Every answer starts with ok=true, and the given fields are added in order. For example,
         * okJson("status" to "pending") gives {"ok":true,"status":"pending"}. A later field with
         * the same key replaces the earlier value, and a null value leaves the key out.
         */
        fun okJson(vararg fields: Pair<String, Any?>): String {
            val json = JSONObject().put("ok", true)
            fields.forEach { (key, value) -> json.put(key, value) }
            return json.toString()
        }

        /**
         * For example, errorJson("download disabled") gives {"ok":false,"error":"download
         * disabled"}.
         */
        fun errorJson(message: String): String {
            return JSONObject()
                .put("ok", false)
                .put("error", message)
                .toString()
        }
    }
}
