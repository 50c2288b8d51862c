/*
 * Tests that the route repository merges signed remote configuration from several sources and from
 * a DNS TXT fallback over DNS-over-HTTPS. Each test builds a repository from a test config that
 * points at local mock servers, queues responses on them, and calls refreshRemoteRoutes inside
 * runBlocking. It then reads initialRoutes to see what the refresh stored.
 */
package com.example.routeshell.core.routing

import com.example.routeshell.Signer
import com.example.routeshell.httpsServer
import com.example.routeshell.repository
import com.example.routeshell.route
import com.example.routeshell.server
import com.example.routeshell.testConfig
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteRepositoryTest {
    /**
     * A getter rather than a stored value, so each use asks Robolectric for the application of the
     * running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun signedRemoteConfigNewestVersionIsStoredAndBadEnvelopesChangeNothing() {
        val first = httpsServer()
        val second = httpsServer()
        val repository = repository(context, testConfig(route("embedded", "http://localhost/"),
            ""","configSources":[{"id":"s1","url":"${first.url("/")}"},{"id":"s2","url":"${second.url("/")}"}]"""))
        first.enqueue(MockResponse().setBody(Signer.envelope(2, route("two", "https://localhost/two"))))
        second.enqueue(MockResponse().setBody(Signer.envelope(3, route("three", "https://localhost/three"))))
        // s1 offers version 2 and s2 offers version 3, so the refresh reports 3 and only route
        // three is stored.
        assertEquals(3, runBlocking { repository.refreshRemoteRoutes() }?.version)
        assertEquals(listOf("three"), repository.initialRoutes().map { it.id })

        // Each rejection is told apart in ShellRulesTest; here one bad envelope changes nothing.
        first.enqueue(MockResponse().setBody(Signer.envelope(9, route("newer", "https://localhost/newer"), signedPayload = "forged")))
        second.enqueue(MockResponse().setResponseCode(500))
        // The version-9 envelope, built with signedPayload set to "forged", is not taken despite
        // its higher version, and s2 fails with 500. With nothing usable, the refresh returns null
        // and route three stays.
        assertNull(runBlocking { repository.refreshRemoteRoutes() })
        assertEquals(listOf("three"), repository.initialRoutes().map { it.id })
    }

    @Test
    fun dnsTxtFallbackJoinsQuotedStringsAndIgnoresAFailingProvider() {
        val envelope = Signer.envelope(4, route("dns", "https://localhost/dns"))
        // Wraps a chunk in double quotes and escapes inner quotes, as TXT record strings are
        // written.
        fun quoted(part: String) = "\"" + part.replace("\"", "\\\"") + "\""
        // Splits the envelope after 40 characters into two quoted strings separated by a space, so
        // the repository has to unquote and join them to get the envelope back.
        val data = quoted(envelope.take(40)) + " " + quoted(envelope.drop(40))
        // JsonPrimitive escapes the quoted pair into the JSON data field, and type 16 is the DNS
        // TXT record type.
        val doh = server(body = """{"Status":0,"Answer":[{"name":"_routes.example.","type":16,"data":${JsonPrimitive(data)}}]}""")
        val broken = server(500)
        val repository = repository(context, testConfig(route("embedded", "http://localhost/"),
            ""","dohProviders":[{"id":"dns1","urlTemplate":"${doh.url("/q")}?name={name}&type=TXT"},""" +
                """{"id":"dns2","urlTemplate":"${broken.url("/q")}?name={name}"}],"dnsTxtNames":["_routes.example"]"""))

        // The source names the working provider dns1 and the queried name, even though dns2
        // answers 500.
        assertEquals("doh:dns1:_routes.example", runBlocking { repository.refreshRemoteRoutes() }?.source)
        assertEquals(listOf("dns"), repository.initialRoutes().map { it.id })
        // The {name} placeholder is filled with the configured name without a trailing dot.
        assertEquals("/q?name=_routes.example&type=TXT", doh.takeRequest().path)
    }
}
