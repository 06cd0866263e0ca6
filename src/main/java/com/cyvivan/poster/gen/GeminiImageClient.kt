package com.cyvivan.poster.gen

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared POST + error handling for Gemini generateContent (v1beta), used by
 * [GeminiImageClient] and [CaptionAI].
 *
 *   POST https://generativelanguage.googleapis.com/v1beta/models/{model}:generateContent
 *   headers: x-goog-api-key, X-Device-Id (the app's own tag on requests)
 *
 * Non-2xx replies throw "Gemini HTTP <code>: <error.message>" (or the body cut to
 * 300 characters when there is no error message).
 */
internal object GeminiHttp {
    private const val BASE = "https://generativelanguage.googleapis.com/v1beta/models/"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Image generation can take well over a minute, and the anchor image makes the
    // request body several megabytes, hence the long read and write timeouts.
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun post(model: String, apiKey: String, deviceId: String, body: JSONObject): JSONObject {
        // Accept both "gemini-x" and the "models/gemini-x" form the API lists models in.
        val name = model.trim().removePrefix("models/")
        require(name.isNotEmpty()) { "Gemini model not set (Settings)." }
        val builder = Request.Builder()
            .url("$BASE$name:generateContent")
            .header("x-goog-api-key", apiKey.trim())
            .post(body.toString().toRequestBody(JSON))
        // OkHttp rejects non-ASCII header values, so only printable ASCII is kept; a blank
        // id sends no header at all.
        val tag = deviceId.filter { it in ' '..'~' }.trim()
        if (tag.isNotEmpty()) builder.header("X-Device-Id", tag)
        http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val apiMsg = runCatching {
                    JSONObject(text).optJSONObject("error")?.optString("message")
                }.getOrNull()
                val detail = apiMsg?.takeIf { it.isNotBlank() } ?: text.take(300)
                throw RuntimeException("Gemini HTTP ${resp.code}: $detail")
            }
            return try {
                JSONObject(text)
            } catch (e: Exception) {
                throw RuntimeException("Gemini returned an unreadable reply: ${text.take(300)}")
            }
        }
    }

    /**
     * The parts of the first candidate, or an empty array when the reply has none
     * (e.g. the prompt was blocked).
     */
    fun firstCandidateParts(reply: JSONObject): JSONArray =
        reply.optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
}

/**
 * Generates one background image with a Gemini image model.
 *
 * The prompt goes in as a text part; when [generate] gets an anchor (the
 * campaign's previous background) it is attached as an inline PNG so the model
 * keeps the same visual style. Returns the raw image bytes (PNG/JPEG as the
 * model sends them); the caller decodes them.
 */
class GeminiImageClient(private val apiKey: String, private val deviceId: String) {

    /**
     * [aspect] is an aspect ratio such as "1:1" or "9:16"; [size] an image size
     * such as "1K" / "2K". Blank values are left out so the model default applies.
     */
    fun generate(
        prompt: String,
        aspect: String,
        model: String,
        size: String,
        anchor: ByteArray?,
    ): ByteArray {
        val parts = JSONArray().put(JSONObject().put("text", prompt))
        if (anchor != null) {
            parts.put(
                JSONObject().put(
                    "inline_data",
                    JSONObject()
                        .put("mime_type", "image/png")
                        .put("data", Base64.getEncoder().encodeToString(anchor))
                )
            )
        }
        val imageConfig = JSONObject()
        if (aspect.isNotBlank()) imageConfig.put("aspectRatio", aspect.trim())
        if (size.isNotBlank()) imageConfig.put("imageSize", size.trim())
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts", parts)))
            .put(
                "generationConfig",
                JSONObject()
                    .put("responseModalities", JSONArray().put("IMAGE"))
                    .put("imageConfig", imageConfig)
            )

        val reply = GeminiHttp.post(model, apiKey, deviceId, body)
        val out = GeminiHttp.firstCandidateParts(reply)
        for (i in 0 until out.length()) {
            val part = out.optJSONObject(i) ?: continue
            // Thinking models may send draft images marked as thoughts; only the final one counts.
            if (part.optBoolean("thought", false)) continue
            val inline = part.optJSONObject("inlineData") ?: part.optJSONObject("inline_data")
                ?: continue
            val data = inline.optString("data")
            if (data.isBlank()) continue
            // The MIME decoder tolerates line breaks inside the base64 text.
            val bytes = Base64.getMimeDecoder().decode(data)
            if (bytes.isNotEmpty()) return bytes
        }
        throw RuntimeException("Gemini returned no image.")
    }
}
