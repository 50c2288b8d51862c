package com.example.routeshell.core.config

import kotlinx.serialization.Serializable

/**
 * Represents a single DNS-over-HTTPS provider with a URL template.
 */
@Serializable
data class DoHProvider(
    val id: String,
    val urlTemplate: String
)
