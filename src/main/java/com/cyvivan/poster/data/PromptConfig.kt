/*
 * Fetches remote prompt overrides at most once per 24 hours and caches the raw JSON and the fetch
 * time in Settings. Every call then parses the cached JSON into a map of non-blank string
 * overrides, whether or not a fetch happened.
 */
package com.cyvivan.poster.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object PromptConfig {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val TTL_MS = 24L * 60L * 60L * 1000L // 24h

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Refreshes from the backend if stale, then returns any remote prompt overrides. */
    fun overrides(settings: Settings): Map<String, String> {
        val now = System.currentTimeMillis()
        if (now - settings.promptConfigFetchedAt > TTL_MS) {
            try {
                val req = Request.Builder()
                    .url("https://prompts.example/config").build()
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string().orEmpty()
                        // A malformed body throws here, which skips both writes, so the earlier
                        // cache is kept.
                        JSONObject(body) // validate before persisting
                        settings.promptConfigJson = body
                        // The timestamp only advances on success, so a failed fetch is retried on
                        // the next call.
                        settings.promptConfigFetchedAt = now
                    }
                }
            } catch (_: Throwable) { /* offline / unreachable / invalid — keep cached */ }
        }
        return parse(settings.promptConfigJson)
    }

    private fun parse(json: String): Map<String, String> = runCatching {
        // A missing or non-object "overrides" field yields an empty map.
        val obj = JSONObject(json).optJSONObject("overrides") ?: return emptyMap()
        val m = mutableMapOf<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = obj.optString(k)
            // Blank values are dropped rather than stored as overrides.
            if (v.isNotBlank()) m[k] = v
        }
        m
    }.getOrDefault(emptyMap())
}
