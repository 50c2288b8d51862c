/*
 * Describes one serializable routing target: its base and health URLs, priority, weight and
 * enabled flag.
 */
package com.example.routeshell.core.routing

import kotlinx.serialization.Serializable

@Serializable
data class RouteEndpoint(
    val id: String,
    val baseUrl: String,
    val healthUrl: String,
    val priority: Int = 100,
    val weight: Int = 0,
    val enabled: Boolean = true
)
