/*
 * Route configuration decoded from a signed envelope's payload, then checked for app id, minimum
 * shell version and expiry.
 */
package com.example.routeshell.core.routing

import kotlinx.serialization.Serializable

/**
 * A missing minShellVersion decodes as 1, and expiresAt must be text that Instant.parse accepts or
 * validation fails.
 */
@Serializable
data class RouteConfigPayloadV1(
    val appId: String,
    val version: Int,
    val issuedAt: String,
    val expiresAt: String,
    val minShellVersion: Int = 1,
    val routes: List<RouteEndpoint>
)
