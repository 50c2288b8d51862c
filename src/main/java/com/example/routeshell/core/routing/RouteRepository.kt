/*
 * Supplies route configurations. Startup routes come from the last-known-good store, or else from
 * the enabled embedded routes. A refresh queries every configured source in parallel and falls
 * back to DNS TXT lookups only when no source yields a valid config. The highest-version validated
 * config wins and is persisted as the new last-known-good.
 */
package com.example.routeshell.core.routing

import com.example.routeshell.core.config.ShellAppConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class RouteRepository(
    private val appConfig: ShellAppConfig,
    private val validator: RouteConfigValidator,
    private val fetcher: RouteConfigFetcher,
    private val dnsResolver: DnsTxtConfigResolver,
    private val lastKnownGoodStore: LastKnownGoodStore
) {
    fun initialRoutes(): List<RouteEndpoint> {
        // Stored routes are returned unfiltered; only embedded routes are filtered by enabled.
        return lastKnownGoodStore.read()?.routes ?: appConfig.embeddedRoutes.filter { it.enabled }
    }

    suspend fun refreshRemoteRoutes(): ValidatedRouteConfig? {
        val fromConfig = fetchFromConfigSources()
        // DNS is queried only when every config source failed or was rejected.
        val fromDns = if (fromConfig == null) fetchFromDnsTxt() else null
        val chosen = fromConfig ?: fromDns
        if (chosen != null) {
            lastKnownGoodStore.write(chosen)
        }
        return chosen
    }

    private suspend fun fetchFromConfigSources(): ValidatedRouteConfig? = coroutineScope {
        appConfig.configSources.map { source ->
            async {
                // Fetch or validation failures become null, so one bad source is simply skipped.
                runCatching {
                    val envelope = fetcher.fetch(source)
                    validator.validateEnvelope(envelope, "https:${source.id}")
                }.getOrNull()
            }
        }.awaitAll().filterNotNull().maxByOrNull { it.version }
    }

    private suspend fun fetchFromDnsTxt(): ValidatedRouteConfig? = coroutineScope {
        // Each provider and name pair resolves concurrently; an invalid envelope is dropped alone.
        appConfig.dohProviders.flatMap { provider ->
            appConfig.dnsTxtNames.map { name ->
                async { dnsResolver.resolve(provider, name).mapNotNull { envelope ->
                    runCatching { validator.validateEnvelope(envelope, "doh:${provider.id}:$name") }.getOrNull()
                } }
            }
        }.awaitAll().flatten().maxByOrNull { it.version }
    }
}
