package com.example.routeshell.core.web

import android.window.OnBackInvokedDispatcher

/**
 * Returns the activity's back dispatcher, a platform property available only from API 33.
 */
object ShellActivityExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(shellActivity: ShellActivity): OnBackInvokedDispatcher {
        return shellActivity.onBackInvokedDispatcher
    }
}
