package com.cyvivan.poster.post

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Shared Graph API (v21.0) plumbing for [FacebookPoster] and [InstagramPoster].
 *
 * GETs carry their parameters (access_token included) in the query string; POSTs
 * send them as a form body or as multipart fields. Any non-2xx reply, or a
 * reply carrying an {"error": {...}} object, throws
 * "Graph HTTP <code>: <error.message>" (the body cut to 300 characters when
 * there is no message).
 */
internal object GraphHttp {
    private const val BASE = "https://graph.facebook.com/v21.0/"

    // Photo and video uploads can be large, so writes get as long as reads.
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun url(path: String): HttpUrl = "$BASE${path.trimStart('/')}".toHttpUrl()

    fun get(path: String, params: Map<String, String>): JSONObject {
        val u = url(path).newBuilder().apply {
            for ((k, v) in params) addQueryParameter(k, v)
        }.build()
        return execute(Request.Builder().url(u).get().build())
    }

    fun postForm(path: String, params: Map<String, String>): JSONObject {
        val form = FormBody.Builder().apply {
            for ((k, v) in params) add(k, v)
        }.build()
        return execute(Request.Builder().url(url(path)).post(form).build())
    }

    /** Multipart POST with text [fields] plus one file part named "source". */
    fun postMultipart(
        path: String,
        fields: Map<String, String>,
        file: File,
        mimeType: String,
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            for ((k, v) in fields) addFormDataPart(k, v)
            addFormDataPart("source", file.name, file.asRequestBody(mimeType.toMediaType()))
        }.build()
        return execute(Request.Builder().url(url(path)).post(body).build())
    }

    private fun execute(request: Request): JSONObject {
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            val error = json?.optJSONObject("error")
            if (!resp.isSuccessful || error != null) {
                val msg = error?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: text.take(300)
                throw RuntimeException("Graph HTTP ${resp.code}: $msg")
            }
            return json ?: throw RuntimeException("Graph HTTP ${resp.code}: ${text.take(300)}")
        }
    }
}

/**
 * Publishes to a Facebook Page with a Page access token.
 *
 * Photos go to {pageId}/photos (published feed posts, or unpublished uploads
 * that only supply a photo id for a public image URL or a carousel), videos to
 * {pageId}/videos and carousels to {pageId}/feed with attached_media.
 */
class FacebookPoster(
    private val pageId: String,
    private val pageToken: String,
) {
    /** Result of a photo upload; postId and permalink are null for unpublished photos. */
    data class Upload(val postId: String?, val photoId: String?, val permalink: String?)

    private fun requirePage() {
        require(pageId.isNotBlank() && pageToken.isNotBlank()) {
            "Facebook page_id / access_token not set (Settings → Facebook)."
        }
    }

    private fun JSONObject.idOrNull(key: String): String? =
        optString(key, "").takeIf { it.isNotBlank() }

    /**
     * Uploads [file] as a PNG photo with [caption]. [aiTrack] marks the tracked
     * feed post of a run and is published; other uploads default to unpublished.
     * The permalink is read back whenever a post id came back; a failed read-back
     * leaves it null rather than failing an upload that already succeeded.
     */
    fun uploadPhoto(
        file: File,
        caption: String,
        aiTrack: Boolean = false,
        published: Boolean = aiTrack,
    ): Upload {
        requirePage()
        val reply = GraphHttp.postMultipart(
            "$pageId/photos",
            mapOf(
                "caption" to caption,
                "published" to published.toString(),
                "access_token" to pageToken,
            ),
            file,
            "image/png",
        )
        val photoId = reply.idOrNull("id")
        val postId = reply.idOrNull("post_id")
        val permalink = postId?.let { id ->
            runCatching {
                GraphHttp.get(
                    id,
                    mapOf("fields" to "permalink_url", "access_token" to pageToken)
                ).idOrNull("permalink_url")
            }.getOrNull()
        }
        return Upload(postId, photoId, permalink)
    }

    /** True when Graph can read [id] back; false on any error. */
    fun postExists(id: String): Boolean = runCatching {
        GraphHttp.get(id, mapOf("fields" to "id", "access_token" to pageToken))
        true
    }.getOrDefault(false)

    /**
     * A public CDN URL of the uploaded photo: the largest entry of its "images"
     * list. Null when the photo has no images or cannot be read, so a posted
     * photo is never reported as failed just because its URL lookup failed.
     */
    fun publicImageUrl(photoId: String): String? = runCatching {
        val images = GraphHttp.get(
            photoId,
            mapOf("fields" to "images", "access_token" to pageToken)
        ).optJSONArray("images")
            ?: return@runCatching null
        var best: JSONObject? = null
        var bestArea = -1L
        // Graph lists the largest first; the area check keeps that choice on ties.
        for (i in 0 until images.length()) {
            val img = images.optJSONObject(i) ?: continue
            if (img.optString("source").isBlank()) continue
            val area = img.optLong("width", 0) * img.optLong("height", 0)
            if (area > bestArea) {
                best = img
                bestArea = area
            }
        }
        best?.optString("source")
    }.getOrNull()

    /** Adds a comment to [postId]; true when Graph returned its id. Never throws. */
    fun comment(postId: String, text: String): Boolean = runCatching {
        GraphHttp.postForm(
            "$postId/comments",
            mapOf("message" to text, "access_token" to pageToken)
        ).idOrNull("id") != null
    }.getOrDefault(false)

    /** Uploads [file] as an MP4 video post with [caption] as its description; returns the video id. */
    fun uploadVideo(file: File, caption: String): String {
        requirePage()
        val reply = GraphHttp.postMultipart(
            "$pageId/videos",
            mapOf("description" to caption, "access_token" to pageToken),
            file,
            "video/mp4",
        )
        return reply.idOrNull("id") ?: throw RuntimeException("Video upload returned no id.")
    }

    /**
     * Publishes one feed post with the already-uploaded (unpublished) [photoIds]
     * attached in order; returns the post id.
     */
    fun postCarousel(photoIds: List<String>, caption: String): String {
        requirePage()
        require(photoIds.isNotEmpty()) { "No photos to post." }
        val params = linkedMapOf("message" to caption)
        photoIds.forEachIndexed { i, id ->
            params["attached_media[$i]"] = JSONObject().put("media_fbid", id).toString()
        }
        params["access_token"] = pageToken
        val reply = GraphHttp.postForm("$pageId/feed", params)
        return reply.idOrNull("id") ?: throw RuntimeException("Carousel post returned no id.")
    }
}
