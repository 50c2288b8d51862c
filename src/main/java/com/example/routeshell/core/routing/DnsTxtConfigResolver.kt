/*
 * Asks a DNS-over-HTTPS provider for a name's TXT records and returns each record's text. resolve
 * builds the query URL, runs the call on the IO dispatcher and hands a successful body to
 * txtRecords, which keeps the TXT answers and unquotes them.
 */
package com.example.routeshell.core.routing

import com.example.routeshell.core.config.DoHProvider
import com.example.routeshell.core.config.ShellJson
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DNS-over-HTTPS 응답(application/dns-json)에서 TXT record를 envelope 문자열로 읽는다.
 */
class DnsTxtConfigResolver(
    private val client: OkHttpClient,
) {
    /**
     * Every failure (call, status, body) gives an empty list, because the caller does not catch.
     */
    suspend fun resolve(provider: DoHProvider, name: String): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The provider's URL template has its {name} placeholder replaced by the form-encoded
            // name.
            val request = Request.Builder()
                .url(provider.urlTemplate.replace("{name}", URLEncoder.encode(name, "UTF-8")))
                .header("Accept", "application/dns-json")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) emptyList() else txtRecords(body)
            }
        }.getOrDefault(emptyList())
    }

    private fun txtRecords(body: String): List<String> {
        // A body with no Answer array gives an empty list. A body that is not a JSON object throws
        // here, and resolve turns that into an empty list too.
        val answers = ShellJson.instance.parseToJsonElement(body).jsonObject["Answer"]?.jsonArray
            ?: return emptyList()
        return answers.map { it.jsonObject }
            .filter { it["type"]?.jsonPrimitive?.intOrNull == TYPE_TXT }
            .mapNotNull { it["data"]?.jsonPrimitive?.contentOrNull }
            .map { data ->
                // One record may hold several quoted strings: "abc" "def" gives abcdef.
                QUOTED.findAll(data).joinToString("") { quoted ->
                    ESCAPE.replace(quoted.groupValues[1]) { escape ->
                        val value = escape.groupValues[1]
                        // For example, \065 is read as the decimal code 65 and becomes A, while \;
                        // stays as ;.
                        if (value.length == 3) value.toInt().toChar().toString() else value
                    }
                }
            }
    }

    private companion object {
        /**
         * 16 is the DNS type code for TXT, so answers of other types, such as CNAME, are dropped.
         */
        const val TYPE_TXT = 16
        val QUOTED = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")
        // \" and \\ stand for the character itself, \DDD for a decimal character code.
        val ESCAPE = Regex("\\\\(\\d{3}|.)")
    }
}
