package com.example.routeshell.core.config

import kotlinx.serialization.json.Json

/**
 * The one Json shared by config parsing, envelope validation and the last-known-good store.
 * Unknown keys are ignored, so a payload with a newer field still decodes.
 */
object ShellJson {
    val instance: Json = Json { ignoreUnknownKeys = true }
}
