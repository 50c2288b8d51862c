/*
 * Records one probe outcome: the endpoint, its health, latency and an optional error.
 */
package com.example.routeshell.core.routing

data class RouteProbeResult(
    val route: RouteEndpoint,
    val healthy: Boolean,
    val latencyMs: Long,
    val error: String? = null
)
