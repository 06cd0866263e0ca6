package com.cyvivan.poster.data

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Verifies license codes against the license server and stores the
 * resulting plan, expiry and credits in [Settings].
 */
class LicenseManager(private val context: Context) {

    private val settings = Settings(context)
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    /**
     * A null ANDROID_ID or a failed lookup both fall back to "unknown".
     */
    private fun deviceId(): String =
        runCatching {
            android.provider.Settings.Secure.getString(
                context.contentResolver, android.provider.Settings.Secure.ANDROID_ID
            )
        }.getOrNull() ?: "unknown"

    /** Returns a description of what was activated, or null if the code was rejected. */
    fun activate(code: String): String? {
        val base = License.LICENSE_URL.trim()
        if (base.isEmpty()) {                          // no server: accept unlock codes locally
            val plan = settings.applyUnlockCode(code) ?: return null
            // Plan credits are added each time applyUnlockCode accepts a code, with no new-code
            // check.
            Settings.PLAN_CREDITS[plan]?.let { settings.addCredits(it) }
            return plan
        }
        val resp = verify(base, code) ?: return null
        if (!resp.valid) return null
        // Credit code: add its generations to the wallet.
        if (resp.credits > 0) { settings.addCredits(resp.credits); return "${resp.credits} generation credits" }
        // Subscription code
        val isNewCode = !code.trim().equals(settings.licenseCode, ignoreCase = true)
        // isNewCode is computed before licenseCode is overwritten below; reversed, every code
        // would match itself and never earn plan credits.
        settings.subscriptionExpiry = resp.expiresAt
        settings.subscriptionPlan = resp.plan
        settings.licenseCode = code.trim()
        if (isNewCode) Settings.PLAN_CREDITS[resp.plan]?.let { settings.addCredits(it) }
        return resp.plan.ifBlank { "Subscription" }
    }

    /** Re-verifies the stored license code to refresh the stored expiry. */
    fun revalidate() {
        val base = License.LICENSE_URL.trim()
        if (base.isEmpty()) return
        val code = settings.licenseCode
        if (code.isBlank()) return  // no stored code to verify
        val resp = verify(base, code) ?: return
        if (resp.valid) {
            settings.subscriptionExpiry = resp.expiresAt
            settings.subscriptionPlan = resp.plan
        } else {
            // Only an explicit invalid reply clears the expiry; plan and code stay, so a later
            // valid reply restores it.
            settings.subscriptionExpiry = 0L
        }
    }

    private data class Resp(val valid: Boolean, val plan: String, val expiresAt: Long, val credits: Int = 0)

    private fun verify(base: String, code: String): Resp? {
        return try {
            val url = base.toHttpUrl().newBuilder()
                .addQueryParameter("code", code.trim())
                .addQueryParameter("device", deviceId())
                .build()
            http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                val body = r.body?.string().orEmpty()
                // A non-2xx reply returns null like a network failure: activate rejects the code
                // and revalidate keeps the stored expiry.
                if (!r.isSuccessful) return null
                // Malformed JSON throws and is caught as null; missing fields default to invalid,
                // an empty plan and zero.
                val j = JSONObject(body)
                Resp(
                    valid = j.optBoolean("valid", false),
                    plan = j.optString("plan", ""),
                    expiresAt = j.optLong("expiresAt", 0),
                    credits = j.optInt("credits", 0)
                )
            }
        } catch (e: Exception) { null }
    }
}
