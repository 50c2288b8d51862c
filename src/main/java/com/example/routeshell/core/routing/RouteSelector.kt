/*
 * Ranks healthy, enabled probe results by a score where lower is better, for either a single pick
 * or a failover order.
 */
package com.example.routeshell.core.routing

class RouteSelector {
    fun chooseBest(
        probes: List<RouteProbeResult>,
        history: RouteHistorySnapshot = RouteHistorySnapshot()
    ): RouteEndpoint? {
        return probes
            .filter { it.route.enabled && it.healthy }
            .minByOrNull { score(it, history) }
            ?.route
    }

    fun orderForFailover(
        probes: List<RouteProbeResult>,
        history: RouteHistorySnapshot = RouteHistorySnapshot()
    ): List<RouteEndpoint> {
        return probes
            .filter { it.route.enabled && it.healthy }
            .sortedBy { score(it, history) }
            .map { it.route }
    }

    /**
     * Priority dominates, since each step adds 10000. Example: priority 1, latency 120, one
     * failure, recent success and weight 5 score 10000+120+2000-500-50=11570. Negative weights
     * count as zero.
     */
    private fun score(probe: RouteProbeResult, history: RouteHistorySnapshot): Long {
        val route = probe.route
        val failurePenalty = (history.failureCount[route.id] ?: 0) * 2000L
        val recentSuccessBonus = if (history.successAtMillis.containsKey(route.id)) -500L else 0L
        return route.priority * 10_000L +
            probe.latencyMs +
            failurePenalty +
            recentSuccessBonus +
            (route.weight.coerceAtLeast(0) * -10L)
    }
}
