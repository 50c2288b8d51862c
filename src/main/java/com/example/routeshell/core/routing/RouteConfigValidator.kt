package com.example.routeshell.core.routing

import com.example.routeshell.core.config.HostPolicy
import com.example.routeshell.core.config.ShellAppConfig
import com.example.routeshell.core.config.ShellJson
import java.time.Clock
import java.time.Instant

/**
 * Verifies a signed envelope against the configured route public keys,
 * checks app id, shell version and expiry of the payload, then keeps only
 * the enabled routes whose hosts pass the host policy.
 */
class RouteConfigValidator(
    private val appConfig: ShellAppConfig,
    private val hostPolicy: HostPolicy,
    private val signatureVerifier: SignatureVerifier,
    private val clock: Clock = Clock.systemUTC()
) {
    fun validateEnvelope(envelopeJson: String, source: String): ValidatedRouteConfig {
        val envelope = ShellJson.instance.decodeFromString<SignedRouteConfigV1>(envelopeJson)
        // The envelope's keyId picks the public key, and unknown ids fail before verification.
        val publicKey = appConfig.routePublicKeys[envelope.keyId]
            ?: throw RouteConfigException("unknown keyId: ${envelope.keyId}")

        // The signature covers the decoded payload bytes, so it is checked before those bytes are
        // parsed, and no payload field is read unverified.
        val payloadBytes = Base64Url.decode(envelope.payload)
        if (!signatureVerifier.verify(publicKey, payloadBytes, envelope.signature)) {
            throw RouteConfigException("invalid signature from $source")
        }

        val payload = ShellJson.instance.decodeFromString<RouteConfigPayloadV1>(
            payloadBytes.toString(Charsets.UTF_8)
        )

        if (payload.appId != appConfig.appId) {
            throw RouteConfigException("appId mismatch: ${payload.appId}")
        }
        if (payload.minShellVersion > appConfig.shellVersion) {
            throw RouteConfigException(
                "shell version ${appConfig.shellVersion} below required ${payload.minShellVersion}"
            )
        }
        // A malformed timestamp is reported as RouteConfigException rather than as the parse
        // error.
        val expiresAt = runCatching { Instant.parse(payload.expiresAt) }.getOrElse {
            throw RouteConfigException("invalid expiresAt: ${payload.expiresAt}")
        }
        // An expiry equal to the current instant already counts as expired.
        if (!expiresAt.isAfter(clock.instant())) {
            throw RouteConfigException("route config expired at $expiresAt")
        }

        // Drop disabled routes and any route whose baseUrl or healthUrl is not
        // allowed by the host policy, even though the payload is signed.
        val allowedRoutes = payload.routes
            .filter { it.enabled }
            .filter { route ->
                hostPolicy.isUrlAllowed(route.baseUrl) && hostPolicy.isUrlAllowed(route.healthUrl)
            }

        // Filtering can remove every route, and an empty list is rejected rather than returned.
        if (allowedRoutes.isEmpty()) {
            throw RouteConfigException("no route survived validation from $source")
        }

        return ValidatedRouteConfig(payload.version, allowedRoutes, source)
    }
}
