package com.example.routeshell.core.web

import com.example.routeshell.core.routing.RouteEndpoint

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Routing flow for [ShellActivity].
 *
 * Loads the cached route list (or, when forced, the freshly fetched remote
 * list), then refreshes the remote route config in the background. Routes are
 * probed in parallel and ordered for failover.
 */
internal fun ShellActivity.resolveAndLoad(forceRemote: Boolean) {
    scope.launch {
        val cargo = if (forceRemote) {
            // A failed refresh (null) falls back to the initial routes.
            repository.refreshRemoteRoutes()?.routes ?: repository.initialRoutes()
        } else repository.initialRoutes()

        loadRouteOrder(cargo)

        // A forced load has already fetched the remote config, so only the cached path refreshes
        // here.
        if (!forceRemote) {
            // Refresh the remote route config in the background.
            scope.launch {
                val copy = repository.refreshRemoteRoutes()
                if (copy != null) reporter.event("route_config_refreshed", mapOf("source" to copy.source))
            }
        }
    }
}

internal suspend fun ShellActivity.selectRoutes(routes: List<RouteEndpoint>): List<RouteEndpoint> {
    if (routes.isEmpty()) return emptyList()
    // coroutineScope waits for every probe; if one throws, the rest are cancelled and the error
    // propagates.
    val probes = coroutineScope {
        routes.map { route -> async { prober.probe(route) } }.awaitAll()
    }
    val ordered = selector.orderForFailover(probes, store.historySnapshot())
    if (ordered.isNotEmpty()) {
        reporter.event("route_probe_complete", mapOf("healthy" to ordered.size.toString()))
        return ordered
    }
    reporter.event("route_probe_all_failed")
    // With no healthy route, sort by priority ascending, then weight descending: (1,5), (1,2),
    // (2,9).
    return routes.sortedWith(compareBy<RouteEndpoint>({ it.priority }).thenByDescending { it.weight })
}
