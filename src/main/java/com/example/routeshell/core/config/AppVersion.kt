/*
 * Serializable version name and code, which default to 1.0.0 and 1 when the JSON leaves them out.
 */
package com.example.routeshell.core.config

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val name: String = "1.0.0",
    val code: Int = 1,
)
