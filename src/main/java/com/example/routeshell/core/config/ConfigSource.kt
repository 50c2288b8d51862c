/*
 * Serializable pairing of an id with a URL string; neither field has a default, so decoding needs
 * both.
 */
package com.example.routeshell.core.config

import kotlinx.serialization.Serializable

@Serializable
data class ConfigSource(
    val id: String,
    val url: String,
)
