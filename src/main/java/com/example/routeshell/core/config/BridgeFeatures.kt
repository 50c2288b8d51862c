/*
 * Serializable set of on/off switches for bridge capabilities.
 */
package com.example.routeshell.core.config

import kotlinx.serialization.Serializable

/**
 * All flags default to false, so keys absent from decoded input leave that capability off.
 */
@Serializable
data class BridgeFeatures(
    val fileUpload: Boolean = false,
    val downloadFile: Boolean = false,
    val chooseImage: Boolean = false,
    val location: Boolean = false,
    val notifications: Boolean = false,
    val openExternal: Boolean = false,
    val clearCache: Boolean = false,
    val routeReselect: Boolean = false,
)
