/*
 * Persists the last accepted route config and per-route success and failure history in one private
 * SharedPreferences file per appId. read and write round-trip only version and routes through
 * ShellJson. read relabels the result with the source "last-known-good" and returns null when
 * nothing is stored or decoding fails. History is kept as two id sets plus one timestamp or
 * counter key per route. recordSuccess resets that route's failure count to zero, and
 * historySnapshot reads everything back.
 */
package com.example.routeshell.core.routing

import android.content.Context
import android.content.SharedPreferences
import com.example.routeshell.core.config.ShellJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 마지막으로 성공한 route config와 route별 최근 성공/실패 기록을 디스크에 보관하는 저장소.
 */
class LastKnownGoodStore(
    context: Context,
    private val appId: String,
) {
    private val prefs = context.getSharedPreferences("route_shell_lkg_$appId", Context.MODE_PRIVATE)

    fun read(): ValidatedRouteConfig? {
        val raw = prefs.getString(KEY_CONFIG, null) ?: return null
        // runCatching turns corrupt or incompatible JSON into null, so callers cannot tell it
        // apart from having no stored config.
        return runCatching {
            val stored = ShellJson.instance.decodeFromString<StoredRouteConfig>(raw)
            ValidatedRouteConfig(stored.version, stored.routes, "last-known-good")
        }.getOrNull()
    }

    fun write(config: ValidatedRouteConfig) {
        val stored = StoredRouteConfig(config.version, config.routes)
        prefs.edit()
            .putString(KEY_CONFIG, ShellJson.instance.encodeToString(stored))
            .apply()
    }

    fun historySnapshot(): RouteHistorySnapshot {
        val successIds = prefs.getStringSet(KEY_SUCCESS_IDS, emptySet()).orEmpty()
        val successAt = successIds.associateWith { routeId ->
            prefs.getLong(successKey(routeId), 0L)
        }.filterValues { it > 0L }
        val failureIds = prefs.getStringSet(KEY_FAILURE_IDS, emptySet()).orEmpty()
        // recordSuccess writes a count of 0 but leaves the id in the failure set, so this filter
        // hides that route. For example, two failures followed by a success give no entry here.
        val failureCounts = failureIds.associateWith { routeId ->
            prefs.getInt(failureKey(routeId), 0)
        }.filterValues { it > 0 }
        return RouteHistorySnapshot(successAt, failureCounts)
    }

    fun recordSuccess(routeId: String, atMillis: Long = System.currentTimeMillis()) {
        // The set is copied because a set returned by getStringSet must not be modified in place.
        val successIds = prefs.getStringSet(KEY_SUCCESS_IDS, emptySet()).orEmpty().toMutableSet()
        successIds += routeId
        prefs.edit()
            .putStringSet(KEY_SUCCESS_IDS, successIds)
            .putLong(successKey(routeId), atMillis)
            .putInt(failureKey(routeId), 0)
            .apply()
    }

    fun recordFailure(routeId: String) {
        val failureIds = prefs.getStringSet(KEY_FAILURE_IDS, emptySet()).orEmpty().toMutableSet()
        failureIds += routeId
        // The new count builds on the stored value, so a stored 2 is written back as 3.
        val current = prefs.getInt(failureKey(routeId), 0)
        prefs.edit()
            .putStringSet(KEY_FAILURE_IDS, failureIds)
            .putInt(failureKey(routeId), current + 1)
            .apply()
    }

    fun clear() {
        // This erases the stored config and all route history together.
        prefs.edit().clear().apply()
    }

    private fun successKey(routeId: String): String = "success_at_$routeId"

    private fun failureKey(routeId: String): String = "failure_count_$routeId"

    private companion object {
        const val KEY_CONFIG = "config"
        const val KEY_SUCCESS_IDS = "success_ids"
        const val KEY_FAILURE_IDS = "failure_ids"
    }

    @Serializable
    private data class StoredRouteConfig(
        val version: Int,
        val routes: List<RouteEndpoint>,
    )
}
