package com.example.routeshell.core.config

import java.net.URI
import java.util.Locale

/**
 * Checks hosts and URLs against an allow-list.
 */
class HostPolicy(allowedHosts: List<String>,
                 private val allowLegacyCleartext: Boolean) {

    private val normalizedAllowedHosts = allowedHosts.map { it.lowercase(Locale.US).trim() }

    /**
     * Checks if a URL is allowed based on its scheme (https, or http when legacy cleartext is allowed) and host.
     *
     * @param url The URL to check.
     * @return `true` if the URL is allowed, `false` otherwise.
     */
    fun isUrlAllowed(url: String): Boolean {
        return try {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
            val host = uri.host?.lowercase(Locale.US) ?: return false

            // First, check scheme (allow https, or cleartext if policy permits)
            if (scheme == "https" || (scheme == "http" && allowLegacyCleartext)) {
                // If scheme is valid, proceed to check the host
                isHostAllowed(host)
            } else {
                // Scheme is invalid (not https, and legacy is off)
                false
            }
        } catch (e: Throwable) {
            // The URL is malformed
            false
        }
    }

    /**
     * Checks if a hostname is on the allow-list.
     * Supports exact matches and wildcard `*.` matches for subdomains.
     *
     * - "example.com" will match "example.com".
     * - "*.example.com" will match "sub.example.com", "deep.sub.example.com", but not "example.com".
     *
     * @param host The hostname to check (e.g., "sub.example.com").
     * @return `true` if the host is allowed, `false` otherwise.
     */
    fun isHostAllowed(host: String): Boolean {
        val lowercasedHost = host.lowercase(Locale.US)
        if (normalizedAllowedHosts.isEmpty()) return false // Deny all if list is empty

        return normalizedAllowedHosts.any { rule ->
            if (rule.startsWith("*.")) {
                // Wildcard rule: matches subdomains of the base domain
                val baseDomain = rule.removePrefix("*.")
                // The base domain itself is not matched
                lowercasedHost.endsWith(".$baseDomain") && lowercasedHost != baseDomain
            } else {
                // Exact match rule
                lowercasedHost == rule
            }
        }
    }
}
