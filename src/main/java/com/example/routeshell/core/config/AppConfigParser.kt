/*
 * Decodes raw JSON into a ShellAppConfig through the shared ShellJson instance. It then throws
 * IllegalArgumentException if appId or packageName is blank, or if the host or route list is
 * empty.
 */
package com.example.routeshell.core.config

object AppConfigParser {
    fun parse(rawJson: String): ShellAppConfig {
        val parsed = ShellJson.instance.decodeFromString(ShellAppConfig.serializer(), rawJson)

        require(parsed.appId.isNotBlank()) { "appId is required" }
        require(parsed.packageName.isNotBlank()) { "packageName is required" }
        require(parsed.allowedWebHosts.isNotEmpty()) { "allowedWebHosts must not be empty" }
        require(parsed.embeddedRoutes.isNotEmpty()) { "embeddedRoutes must not be empty" }

        return parsed
    }
}
