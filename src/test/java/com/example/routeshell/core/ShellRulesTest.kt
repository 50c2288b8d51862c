/*
 * Plain JUnit tests of the shell's pure rules: host matching, external link schemes, route scoring
 * and failover order, the capped back history, app config parsing and signed route envelope
 * validation. Each test builds its inputs directly or through the shared helpers. The validator
 * test fixes the clock so expiry is judged against a known instant.
 */
package com.example.routeshell.core

import com.example.routeshell.Signer
import com.example.routeshell.core.config.AppConfigParser
import com.example.routeshell.core.config.HostPolicy
import com.example.routeshell.core.routing.RouteConfigValidator
import com.example.routeshell.core.routing.RouteEndpoint
import com.example.routeshell.core.routing.RouteHistorySnapshot
import com.example.routeshell.core.routing.RouteProbeResult
import com.example.routeshell.core.routing.RouteSelector
import com.example.routeshell.core.routing.TinkEd25519SignatureVerifier
import com.example.routeshell.core.web.ExternalLinkPolicy
import com.example.routeshell.core.web.ShellBackHistory
import com.example.routeshell.route
import com.example.routeshell.testConfig
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellRulesTest {
    @Test
    fun hostPolicyMatchesExactAndWildcardHostsOverHttps() {
        // Entries are trimmed and matched case-insensitively. A wildcard matches subdomains at any
        // depth but not the bare domain, and a plain entry does not match a longer host that ends
        // with it.
        val policy = HostPolicy(listOf(" Example.com ", "*.cdn.example"), allowLegacyCleartext = false)
        assertTrue(policy.isUrlAllowed("https://EXAMPLE.com/path"))
        assertTrue(policy.isUrlAllowed("https://a.b.cdn.example/"))
        assertFalse(policy.isUrlAllowed("https://cdn.example/"))
        assertFalse(policy.isUrlAllowed("https://evilexample.com/"))
        // http passes only when legacy cleartext is allowed, and an empty host list allows
        // nothing.
        assertFalse(policy.isUrlAllowed("http://example.com/"))
        assertFalse(policy.isUrlAllowed("https://exa mple.com/"))
        assertTrue(HostPolicy(listOf("example.com"), allowLegacyCleartext = true).isUrlAllowed("http://example.com/"))
        assertFalse(HostPolicy(emptyList(), allowLegacyCleartext = true).isHostAllowed("example.com"))
    }

    @Test
    fun externalLinkPolicyBlocksLocalSchemesInAnyCase() {
        assertTrue(ExternalLinkPolicy.canOpen("tel:123"))
        assertTrue(ExternalLinkPolicy.canOpen("intent://scan#Intent;end"))
        // Script and data schemes are refused in any letter case, as is a URL with no scheme. A
        // scheme is only recognised if it starts with a letter and contains no spaces.
        assertFalse(ExternalLinkPolicy.canOpen("JavaScript:alert(1)"))
        assertFalse(ExternalLinkPolicy.canOpen("data:text/html,x"))
        assertFalse(ExternalLinkPolicy.canOpen("//no-scheme"))
        assertNull(ExternalLinkPolicy.schemeOf("1http://x"))
        assertNull(ExternalLinkPolicy.schemeOf("ht tp://x"))
    }

    @Test
    fun routeSelectorScoresPriorityLatencyWeightAndHistory() {
        fun probe(id: String, priority: Int, weight: Int, latency: Long, healthy: Boolean = true, enabled: Boolean = true) =
            RouteProbeResult(RouteEndpoint(id, "https://h/", "https://h/", priority, weight, enabled), healthy, latency)
        val probes = listOf(
            probe("later", priority = 2, weight = 100, latency = 0),
            probe("a", priority = 1, weight = 5, latency = 120),
            probe("b", priority = 1, weight = 0, latency = 100),
            probe("down", priority = 0, weight = 0, latency = 0, healthy = false),
            probe("off", priority = 0, weight = 0, latency = 0, enabled = false),
        )
        val selector = RouteSelector()
        // The unhealthy and disabled routes never appear. Both priority-1 routes come before the
        // priority-2 route despite its zero latency and weight 100.
        assertEquals(listOf("a", "b", "later"), selector.orderForFailover(probes).map { it.id })
        // a: 10000 + 120 + 2000 - 500 - 50 = 11570, now behind b's 10100.
        val history = RouteHistorySnapshot(mapOf("a" to 1L), mapOf("a" to 1))
        assertEquals(listOf("b", "a", "later"), selector.orderForFailover(probes, history).map { it.id })
        assertEquals("b", selector.chooseBest(probes, history)?.id)
    }

    @Test
    fun shellBackHistoryTrimsOnRevisitSkipsReloadsAndCapsEntries() {
        val history = ShellBackHistory(maxEntries = 3)
        history.reset("a")
        // The repeated b is kept once, and the reload is not recorded.
        listOf("b", "b", "c").forEach { history.record(it) }
        history.record("r", isReload = true)
        assertEquals(listOf("a", "b", "c"), history.snapshot())
        // A fourth entry drops the oldest to stay within maxEntries 3.
        history.record("d")
        assertEquals(listOf("b", "c", "d"), history.snapshot())
        // Revisiting c trims everything after it. previousUrl then returns b once and null after
        // that, leaving nothing to go back to.
        history.record("c")
        assertEquals(listOf("b", "c"), history.snapshot())
        assertEquals("b", history.previousUrl())
        assertNull(history.previousUrl())
        assertFalse(history.canGoBack())
    }

    @Test
    fun appConfigParserRequiresIdsHostsAndRoutes() {
        // The unknown futureField is ignored. Blank or empty ids, an empty host list and no routes
        // each fail with their own message, and renaming displayName leaves a required field
        // missing, so parsing fails.
        val valid = testConfig(route("r", "https://localhost/"), ""","futureField":true""")
        assertEquals("app", AppConfigParser.parse(valid).appId)
        mapOf(
            valid.replace("\"appId\":\"app\"", "\"appId\":\" \"") to "appId is required",
            valid.replace("\"packageName\":\"com.samplebrand.app\"", "\"packageName\":\"\"") to "packageName is required",
            valid.replace("[\"localhost\"]", "[]") to "allowedWebHosts must not be empty",
            testConfig("") to "embeddedRoutes must not be empty",
        ).forEach { (json, message) ->
            assertEquals(message, runCatching { AppConfigParser.parse(json) }.exceptionOrNull()?.message)
        }
        assertTrue(runCatching { AppConfigParser.parse(valid.replace("\"displayName\"", "\"name\"")) }.isFailure)
    }

    @Test
    fun routeConfigValidatorRejectionsAndRouteFiltering() {
        val now = Instant.parse("2030-01-01T00:00:00Z")
        val config = AppConfigParser.parse(testConfig(route("r", "https://localhost/")))
        // The policy forbids cleartext here, and the fixed clock sets the instant that expiry is
        // compared against.
        val validator = RouteConfigValidator(
            config, HostPolicy(listOf("localhost"), allowLegacyCleartext = false), TinkEd25519SignatureVerifier(), Clock.fixed(now, ZoneOffset.UTC)
        )
        fun rejection(envelope: String) = runCatching { validator.validateEnvelope(envelope, "test") }.exceptionOrNull()?.message
        val ok = route("ok", "https://localhost/ok")
        val dropped = route("off", "https://localhost/off", enabled = false) + "," + route("cleartext", "http://localhost/") +
            "," + route("foreign", "https://evil.example/")

        // Each envelope breaks one rule, and the expected message shows which check rejects it:
        // unknown key, forged or malformed signature, foreign app id, too-new minimum shell
        // version, unreadable or reached expiry, or no surviving route.
        assertEquals("unknown keyId: k2", rejection(Signer.envelope(1, ok, keyId = "k2")))
        assertEquals("invalid signature from test", rejection(Signer.envelope(1, ok, signedPayload = "forged")))
        assertEquals("invalid signature from test", rejection("""{"payload":"e30","keyId":"k1","signature":"*"}"""))
        assertEquals("appId mismatch: other", rejection(Signer.envelope(1, ok, appId = "other")))
        assertEquals("shell version 1 below required 2", rejection(Signer.envelope(1, ok, extra = ""","minShellVersion":2""")))
        assertEquals("invalid expiresAt: soon", rejection(Signer.envelope(1, ok, expiresAt = "soon")))
        // An expiresAt equal to now already counts as expired.
        assertEquals("route config expired at $now", rejection(Signer.envelope(1, ok, expiresAt = now.toString())))
        // The disabled, cleartext and foreign-host routes are each dropped without rejecting the
        // envelope. Validation fails only when no route is left.
        assertEquals("no route survived validation from test", rejection(Signer.envelope(1, dropped)))

        // With one valid route among the dropped ones, the envelope passes, keeping just that
        // route and ignoring the unknown newField.
        val kept = validator.validateEnvelope(Signer.envelope(7, "$dropped,$ok", extra = ""","newField":1"""), "test")
        assertEquals(listOf("ok"), kept.routes.map { it.id })
    }
}
