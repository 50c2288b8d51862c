/*
 * Records a named event with optional string fields. It always writes one info log line first.
 * Only when the config has a diagnostics endpoint does it build a JSON body tagged with the app id
 * and version name, then post that body from the injected scope on the IO dispatcher. The caller
 * returns before the post runs, and the response is closed unread.
 */
package com.example.routeshell.core.diagnostics

import android.util.Log
import com.example.routeshell.core.config.ShellAppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Logs every event, and POSTs it to diagnosticsEndpoint when the config sets one.
 */
class DiagnosticsReporter(
    private val appConfig: ShellAppConfig,
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
) {
    fun event(name: String, fields: Map<String, String?> = emptyMap()) {
        Log.i(TAG, "$name $fields")
        val endpoint = appConfig.diagnosticsEndpoint ?: return
        // A null field value is sent as JSON null rather than the text "null", so the key still
        // appears in the body.
        val json = JSONObject()
            .put("event", name)
            .put("appId", appConfig.appId)
            .put("versionName", appConfig.version.name)
            .put("fields", JSONObject().apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } })
        scope.launch(Dispatchers.IO) {
            // A failed post is dropped here and never reaches the activity.
            runCatching {
                val request = Request.Builder()
                    .url(endpoint)
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().close()
            }
        }
    }

    private companion object {
        const val TAG = "DiagnosticsReporter"
    }
}
