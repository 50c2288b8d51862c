/*
 * Holds last success times and failure counts for each endpoint, keyed by string.
 */
package com.example.routeshell.core.routing

data class RouteHistorySnapshot(
    val successAtMillis: Map<String, Long> = emptyMap(),
    val failureCount: Map<String, Int> = emptyMap()
)
