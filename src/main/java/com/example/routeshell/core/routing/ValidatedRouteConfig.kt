/*
 * Plain holder for a version number, route list and source string.
 */
package com.example.routeshell.core.routing

data class ValidatedRouteConfig(
    val version: Int,
    val routes: List<RouteEndpoint>,
    val source: String,
)
