/*
 * Returns the activity's back-invoked dispatcher, the API 33 registry for system back callbacks.
 */
package com.example.routeshell.core.web

import android.window.OnBackInvokedDispatcher

object BackInvokedDispatcherApi33 {
    @JvmStatic
    fun dispatcherOf(shellActivity: ShellActivity): OnBackInvokedDispatcher {
        return shellActivity.onBackInvokedDispatcher
    }
}
