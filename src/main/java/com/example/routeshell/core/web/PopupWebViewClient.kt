/*
 * Intercepts every URL a popup WebView tries to open: allowed URLs load in the main WebView,
 * externally openable links launch outside, and anything else is reported as blocked. The popup is
 * always destroyed and true returned.
 */
package com.example.routeshell.core.web

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: ShellActivity
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (activity.hostPolicy.isUrlAllowed(url)) {
            activity.webView.loadUrl(url)
            popupView.destroy()
            return true
        }
        if (ExternalLinkPolicy.canOpen(url)) {
            activity.launchExternalUrl(url, "new_window")
            popupView.destroy()
            return true
        }
        // Only the host goes into the report, not the full URL.
        activity.reporter.event("navigation_blocked", mapOf("host" to request.url.host))
        popupView.destroy()
        return true
    }
}
