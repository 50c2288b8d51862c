/*
 * Tracks visited URLs in a capped list: record adds pages, and previousUrl drops the current one
 * and returns the page before it.
 */
package com.example.routeshell.core.web

class ShellBackHistory(private val maxEntries: Int = 80) {
    private val entries = mutableListOf<String>()

    fun reset(initialUrl: String? = null) {
        entries.clear()
        if (!initialUrl.isNullOrBlank()) {
            entries += initialUrl
        }
    }

    fun record(url: String, isReload: Boolean = false) {
        if (isReload || url.isBlank()) return
        if (entries.lastOrNull() == url) return

        // Revisiting an earlier URL cuts the list back to it, so recording A after [A,B,C] leaves
        // [A] and nothing is appended.
        val existingIndex = entries.lastIndexOf(url)
        if (existingIndex >= 0) {
            entries.subList(existingIndex + 1, entries.size).clear()
            return
        }

        entries += url
        // Oldest entries go first, so with the default cap of 80 the 81st URL evicts index 0.
        while (entries.size > maxEntries) {
            entries.removeAt(0)
        }
    }

    fun previousUrl(): String? {
        if (entries.size <= 1) return null
        entries.removeAt(entries.lastIndex)
        return entries.lastOrNull()
    }

    fun canGoBack(): Boolean = entries.size > 1

    fun snapshot(): List<String> = entries.toList()
}
