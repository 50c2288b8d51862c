/*
 * Holds one shell app's configuration as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.example.routeshell.core.config

import com.example.routeshell.core.routing.RouteEndpoint
import kotlinx.serialization.Serializable

/**
 * Only appId, packageName and displayName lack defaults, so decoded input must supply them; any
 * other missing field takes its default, such as shellVersion 1, cleartext off, and empty host,
 * route and source lists.
 */
@Serializable
data class ShellAppConfig(
    val flavor: String? = null,
    val appId: String,
    val packageName: String,
    val displayName: String,
    val version: AppVersion = AppVersion(),
    val shellVersion: Int = 1,
    val allowLegacyCleartext: Boolean = false,
    val allowedWebHosts: List<String> = emptyList(),
    val embeddedRoutes: List<RouteEndpoint> = emptyList(),
    val configSources: List<ConfigSource> = emptyList(),
    val dohProviders: List<DoHProvider> = emptyList(),
    val dnsTxtNames: List<String> = emptyList(),
    val routePublicKeys: Map<String, String> = emptyMap(),
    val bridgeFeatures: BridgeFeatures = BridgeFeatures(),
    val diagnosticsEndpoint: String? = null,
    val signingEnv: SigningEnv? = null,
)
