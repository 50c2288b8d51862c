/*
 * Downloads the raw config text for a ConfigSource on the IO dispatcher. It rejects any non-HTTPS
 * URL and turns a non-2xx status or a missing body into RouteConfigException.
 */
package com.example.routeshell.core.routing

import com.example.routeshell.core.config.ConfigSource
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 설정된 source에서 raw JSON을 읽는다.
 */
class RouteConfigFetcher(
    private val client: OkHttpClient,
) {
    suspend fun fetch(source: ConfigSource): String = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException before any request is sent, for example for an
        // http URL. The URI constructor throws on malformed syntax.
        require(URI(source.url).scheme == "https") {
            "config source must use HTTPS: ${source.id}"
        }
        val request = Request.Builder()
            .url(source.url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        // use closes the response even when one of the exceptions below is thrown.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RouteConfigException("config source ${source.id} returned HTTP ${response.code}")
            response.body?.string() ?: throw RouteConfigException("empty config source body: ${source.id}")
        }
    }
}
