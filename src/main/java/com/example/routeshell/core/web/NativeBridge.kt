/*
 * Exposes methods to JavaScript that forward each call to ShellActivity and return its string
 * result. Every method runs through guarded, which checks the caller first and turns any thrown
 * exception into ShellActivity.errorJson output, so the page gets a string back rather than an
 * exception. Methods that take a callbackId pass it unchanged to the activity.
 */
package com.example.routeshell.core.web

import android.webkit.JavascriptInterface

class NativeBridge(private val activity: ShellActivity) {
    @JavascriptInterface
    fun getAppInfo(): String = guarded { activity.bridgeGetAppInfo() }

    @JavascriptInterface
    fun reselectRoute(): String = guarded { activity.bridgeReselectRoute() }

    @JavascriptInterface
    fun clearCache(): String = guarded { activity.bridgeClearCache() }

    @JavascriptInterface
    fun openExternal(url: String): String = guarded { activity.bridgeOpenExternal(url) }

    @JavascriptInterface
    fun downloadFile(url: String): String = guarded { activity.bridgeDownloadFile(url) }

    @JavascriptInterface
    fun chooseImage(callbackId: String): String = guarded {
        activity.bridgeChooseImage(callbackId)
    }

    @JavascriptInterface
    fun getLocation(callbackId: String): String = guarded {
        activity.bridgeGetLocation(callbackId)
    }

    @JavascriptInterface
    fun requestNotifications(callbackId: String): String = guarded {
        activity.bridgeRequestNotifications(callbackId)
    }

    private fun guarded(block: () -> String): String {
        // @JavascriptInterface methods are exposed to the page loaded in the WebView, so every
        // native method rejects calls unless the activity allows the current caller.
        if (!activity.isBridgeCallerAllowed()) {
            return ShellActivity.errorJson("bridge caller is not allowed")
        }
        // runCatching catches anything the activity throws; a throwable with no message is
        // reported as "bridge error".
        return runCatching(block).getOrElse { ShellActivity.errorJson(it.message ?: "bridge error") }
    }
}
