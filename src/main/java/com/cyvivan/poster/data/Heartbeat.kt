package com.cyvivan.poster.data

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Reports the outcome of each automatic run to the backend, so a device that
 * stopped posting can be noticed. Purely best-effort: nothing here ever throws.
 */
object Heartbeat {
    /** Base URL of the app's backend (heartbeat and sign-up). */
    const val BACKEND_URL = "https://backend.example"

    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * The device's ANDROID_ID; a null value or a failed lookup both fall back to "unknown".
     */
    fun deviceId(context: Context): String =
        runCatching {
            android.provider.Settings.Secure.getString(
                context.contentResolver, android.provider.Settings.Secure.ANDROID_ID
            )
        }.getOrNull() ?: "unknown"

    /**
     * POSTs {device, ok, message, at} to "$BACKEND_URL/heartbeat". Blocks for at most the short
     * timeouts above, so call it off the main thread; any failure (offline, non-2xx) is ignored.
     */
    fun send(context: Context, ok: Boolean, message: String) {
        runCatching {
            val json = JSONObject()
                .put("device", deviceId(context))
                .put("ok", ok)
                .put("message", message)
                .put("at", System.currentTimeMillis())
            val req = Request.Builder()
                .url("$BACKEND_URL/heartbeat")
                .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // The reply is not needed; use closes it whatever the status.
            http.newCall(req).execute().use { }
        }
    }
}
