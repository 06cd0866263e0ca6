package com.cyvivan.poster.data

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Registers a new user with the backend: the Google ID token (verified server-side),
 * the mobile number and this device's id.
 */
class SignUpManager(private val context: Context) {

    /** Outcome of a registration; error holds a user-facing message when ok is false. */
    data class Result(
        val ok: Boolean,
        val name: String = "",
        val email: String = "",
        val error: String = "",
    )

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    /**
     * Blocking network call: run it on Dispatchers.IO. Never throws; every failure comes back
     * as ok = false with a message.
     */
    fun registerGoogle(idToken: String, mobile: String): Result {
        val json = JSONObject()
            .put("id_token", idToken)
            .put("mobile", mobile.trim())
            .put("device", Heartbeat.deviceId(context))
        return try {
            val req = Request.Builder()
                .url("${Heartbeat.BACKEND_URL}/register/google")
                .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(req).execute().use { r ->
                val body = r.body?.string().orEmpty()
                // A body that is not JSON (e.g. a proxy's HTML error page) counts as no reply.
                val j = runCatching { JSONObject(body) }.getOrNull()
                if (r.isSuccessful && j != null && j.optBoolean("ok", false)) {
                    Result(ok = true, name = j.str("name"), email = j.str("email"))
                } else {
                    Result(ok = false, error = j?.str("error")?.takeIf { it.isNotBlank() }
                        ?: "Registration failed (HTTP ${r.code}).")
                }
            }
        } catch (e: Exception) {
            Result(ok = false, error = "Could not reach the server. Check your connection and try again.")
        }
    }

    /** An absent key or a JSON null both read as "" (optString alone would give "null"). */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")
}
