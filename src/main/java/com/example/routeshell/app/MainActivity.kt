/*
 * Supplies the shell base class with its app configuration as an inline JSON string, built afresh
 * on each call to the overridden hook. The JSON has a non-blank appId and packageName, two allowed
 * hosts and two embedded routes, so it passes every check that AppConfigParser.parse makes. Its
 * version object has the name and code fields that AppVersion reads.
 */
package com.example.routeshell.app

import com.example.routeshell.core.web.ShellActivity

class MainActivity : ShellActivity() {
    override fun provideAppConfigJson(): String {
        // trimIndent strips the common leading whitespace that the code indentation adds and drops
        // the blank first and last lines. One newline is then appended so the string ends with a
        // line break. configSources, dohProviders, dnsTxtNames and routePublicKeys are given as
        // empty values rather than left out.
        return """
            {
              "flavor": "samplebrand",
              "appId": "samplebrand",
              "packageName": "com.samplebrand.app",
              "displayName": "示例应用",
              "version": {
                "name": "1.0.0",
                "code": 1
              },
              "shellVersion": 1,
              "allowLegacyCleartext": false,
              "allowedWebHosts": [
                "primary.samplebrand.example",
                "backup.samplebrand.example"
              ],
              "embeddedRoutes": [
                {
                  "id": "primary",
                  "baseUrl": "https://primary.samplebrand.example/",
                  "healthUrl": "https://primary.samplebrand.example/",
                  "priority": 10,
                  "weight": 100,
                  "enabled": true
                },
                {
                  "id": "backup",
                  "baseUrl": "https://backup.samplebrand.example/",
                  "healthUrl": "https://backup.samplebrand.example/",
                  "priority": 20,
                  "weight": 90,
                  "enabled": true
                }
              ],
              "configSources": [],
              "dohProviders": [],
              "dnsTxtNames": [],
              "routePublicKeys": {},
              "bridgeFeatures": {
                "fileUpload": true,
                "downloadFile": true,
                "chooseImage": true,
                "location": true,
                "notifications": true,
                "openExternal": true,
                "clearCache": true,
                "routeReselect": true
              },
              "diagnosticsEndpoint": null,
              "signingEnv": {
                "storeFileEnv": "SAMPLEBRAND_KEYSTORE_FILE",
                "storePasswordEnv": "SAMPLEBRAND_KEYSTORE_PASSWORD",
                "keyAliasEnv": "SAMPLEBRAND_KEY_ALIAS",
                "keyPasswordEnv": "SAMPLEBRAND_KEY_PASSWORD"
              }
            }
        """.trimIndent() + "\n"
    }
}
