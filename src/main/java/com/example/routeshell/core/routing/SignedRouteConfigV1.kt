/*
 * Serializable record carrying a payload string, key identifier and signature.
 */
package com.example.routeshell.core.routing

import kotlinx.serialization.Serializable

@Serializable
data class SignedRouteConfigV1(
    val payload: String,
    val keyId: String,
    val signature: String,
)
