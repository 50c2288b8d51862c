/*
 * Checks an endpoint's health URL over HTTP on the IO dispatcher, trying HEAD before GET, and
 * reports health, elapsed milliseconds and any error text.
 */
package com.example.routeshell.core.routing

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RouteHealthProber(
    private val client: OkHttpClient
) {
    suspend fun probe(route: RouteEndpoint): RouteProbeResult = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            // A GET is only tried when the HEAD request doesn't report healthy
            val ok = probeWithMethod(route.healthUrl, "HEAD") || probeWithMethod(route.healthUrl, "GET")
            RouteProbeResult(route, ok, System.currentTimeMillis() - start)
        } catch (t: Throwable) {
            // An exception from either call ends the probe as unhealthy, so if HEAD throws, GET is
            // never tried.
            RouteProbeResult(route, false, System.currentTimeMillis() - start, t.message ?: t.javaClass.simpleName)
        }
    }

    @Throws(IOException::class)
    private fun probeWithMethod(url: String, method: String): Boolean {
        val builder = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
        // Request.Builder sends GET by default, so only HEAD needs setting.
        if (method == "HEAD") builder.head()
        // Any status from 200 to 399 counts as healthy, and use closes the response.
        client.newCall(builder.build()).execute().use { response ->
            return response.code in 200..399
        }
    }
}
