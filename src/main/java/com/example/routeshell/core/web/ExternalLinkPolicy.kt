/*
 * Parses the scheme from a URL string by hand; canOpen rejects URLs with no valid scheme and those
 * whose scheme is blocklisted.
 */
package com.example.routeshell.core.web

object ExternalLinkPolicy {
    private val blockedSchemes = setOf("about", "blob", "content", "data", "file", "javascript")

    fun canOpen(url: String): Boolean {
        val scheme = schemeOf(url) ?: return false
        return scheme !in blockedSchemes
    }

    fun schemeOf(url: String): String? {
        val separator = url.indexOf(':')
        // No colon, or a colon at index 0 such as ":x", gives no scheme.
        if (separator <= 0) return null

        // Lowercasing lets "JavaScript:" match the blocklist.
        val scheme = url.substring(0, separator).lowercase()
        if (!scheme.first().isLetter()) return null

        return scheme.takeIf { value ->
            value.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }
        }
    }
}
