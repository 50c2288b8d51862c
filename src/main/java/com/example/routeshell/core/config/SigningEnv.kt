package com.example.routeshell.core.config

import kotlinx.serialization.Serializable

/**
 * Holds the names of environment variables that contain signing credentials.
 */
@Serializable
data class SigningEnv(
    val storeFileEnv: String? = null,
    val storePasswordEnv: String? = null,
    val keyAliasEnv: String? = null,
    val keyPasswordEnv: String? = null
)
