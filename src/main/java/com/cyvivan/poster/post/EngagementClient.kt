/*
 * Fetches one day's Facebook Page post and its engagement numbers over the Graph API, returning
 * them as data without storing anything. pullForDay lists the page's posts inside that day's
 * window, keeps the earliest one, then asks pullEngagement for its counts and insights and hands
 * the raw JSON to flatten. Every HTTP call goes through graphGet, whose error messages
 * pullEngagement inspects to decide whether to retry without insights. Failures are reported in
 * Result.status rather than thrown, except when the page id or token is blank.
 */
package com.cyvivan.poster.post

import com.cyvivan.poster.data.OccasionPicker
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Day-of engagement pull.
 *
 * Two calls:
 *   1. GET {pageId}/posts — find this day's post
 *   2. GET {postId} with nested reactions/comments totals + insights
 *
 * Pure fetch + flatten: returns the metric blob and writes nothing.
 * Insights (impressions / impressions_unique / clicks) are non-fatal if the
 * permission is missing.
 */
class EngagementClient(
    private val pageId: String,
    private val accessToken: String
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Leading slashes are stripped so "/x" and "x" resolve to the same path, and OkHttp encodes
     * each parameter. Any non-2xx status throws with at most 500 characters of the body; that
     * message text is what pullEngagement later searches.
     */
    private fun graphGet(path: String, params: Map<String, String>): JSONObject {
        val base = "https://graph.facebook.com/v21.0/${path.trimStart('/')}".toHttpUrl()
        val url = base.newBuilder().apply {
            for ((k, v) in params) addQueryParameter(k, v)
        }.build()
        val request = Request.Builder().url(url).get().build()
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw RuntimeException("Graph HTTP ${resp.code}: ${body.take(500)}")
            }
            return JSONObject(body)
        }
    }

    // ---------- full post engagement ----------

    data class Result(
        val status: String,          // ok | no_post | graph_error
        val post: Engagement?,
        val error: String? = null,
    )

    /**
     * Reaction and comment counts are null when the response lacks their summary, while shares
     * falls back to 0.
     */
    data class Engagement(
        val postId: String?,
        val permalink: String?,
        val message: String?,
        val createdTime: String?,
        val reactions: Int?,
        val comments: Int?,
        val shares: Int,
        // insights — null if unavailable
        val impressions: Int?,
        val reachUnique: Int?,
        val clicks: Int?,
        val insightsError: String? = null,
    )

    /**
     * Pick this day's post and flatten its engagement. [day] defaults to
     * OccasionPicker.todayIst().
     */
    fun pullForDay(day: LocalDate = OccasionPicker.todayIst()): Result {
        /**
         * Thrown as IllegalArgumentException before any network call, so this case never becomes a
         * Result.
         */
        require(pageId.isNotBlank() && accessToken.isNotBlank()) {
            "Facebook page_id / access_token not set (Settings → Facebook)."
        }
        /**
         * The window runs from 00:00:00 to 23:59:59 in OccasionPicker.IST, and both ends are sent
         * as UTC instants in ISO form.
         */
        val sinceDt = day.atTime(LocalTime.MIN).atZone(OccasionPicker.IST).toInstant()
        val untilDt = day.atTime(LocalTime.of(23, 59, 59)).atZone(OccasionPicker.IST).toInstant()
        val fmt = DateTimeFormatter.ISO_INSTANT
        /**
         * Any failure here, HTTP or JSON parsing, yields graph_error with no post attached.
         */
        val posts = try {
            graphGet(
                "$pageId/posts",
                mapOf(
                    "fields" to "id,created_time,message,permalink_url",
                    "since" to fmt.format(sinceDt),
                    "until" to fmt.format(untilDt),
                    "limit" to "10",
                    "access_token" to accessToken
                )
            ).optJSONArray("data")
        } catch (e: Exception) {
            return Result("graph_error", null, e.message)
        }
        /**
         * A missing data array and an empty one both mean no_post.
         */
        if (posts == null || posts.length() == 0) {
            return Result("no_post", null)
        }
        // Earliest post of the day.
        var best = posts.getJSONObject(0)
        /**
         * Picks the smallest created_time by string comparison, which orders correctly only while
         * all timestamps share one format and offset. A missing created_time reads as "" and
         * therefore wins.
         */
        for (i in 1 until posts.length()) {
            val p = posts.getJSONObject(i)
            if (p.optString("created_time").orEmpty() <
                best.optString("created_time").orEmpty()
            ) best = p
        }
        /**
         * optString gives "" when id is absent, and that empty id is still requested.
         */
        val pid = best.optString("id")
        return try {
            Result("ok", flatten(pullEngagement(pid)))
        } catch (e: Exception) {
            // The post was found but its details failed, so the result keeps only id and
            // permalink, with shares at 0 and everything else null.
            Result(
                "graph_error",
                Engagement(pid, best.optString("permalink_url"), null, null,
                    null, null, 0, null, null, null),
                e.message
            )
        }
    }

    private fun pullEngagement(postId: String): JSONObject {
        // Try with insights; if that leg errors (permission), retry metadata-only
        // so reactions/shares still land — impressions read null, not a crash.
        return try {
            graphGet(
                postId,
                mapOf(
                    "fields" to
                        "id,permalink_url,message,created_time," +
                        "reactions.summary(true).limit(0)," +
                        "comments.summary(true).limit(0)," +
                        "shares," +
                        "insights.metric(post_impressions,post_impressions_unique,post_clicks)",
                    "access_token" to accessToken
                )
            )
        } catch (e: Exception) {
            val msg = e.message.orEmpty()
            // Only errors mentioning insights or permissions get the metadata-only retry; anything
            // else propagates to pullForDay.
            if (!msg.contains("insight", ignoreCase = true) &&
                !msg.contains("permission", ignoreCase = true)
            ) throw e
            val meta = graphGet(
                postId,
                mapOf(
                    "fields" to
                        "id,permalink_url,message,created_time," +
                        "reactions.summary(true).limit(0)," +
                        "comments.summary(true).limit(0)," +
                        "shares",
                    "access_token" to accessToken
                )
            )
            // flatten later copies this key into insightsError.
            meta.put("_insights_error", msg)
            meta
        }
    }

    /**
     * Returns null when the edge or its summary is missing. A summary without total_count gives 0.
     */
    private fun flattenSummaryCount(obj: JSONObject, key: String): Int? {
        val node = obj.optJSONObject(key) ?: return null
        val summary = node.optJSONObject("summary") ?: return null
        return summary.optInt("total_count")
    }

    private fun flatten(p: JSONObject): Engagement {
        var impressions: Int? = null
        var reachUnique: Int? = null
        var clicks: Int? = null
        val insights = p.optJSONObject("insights")
        if (insights != null) {
            val data = insights.optJSONArray("data")
            if (data != null) {
                for (i in 0 until data.length()) {
                    val m = data.getJSONObject(i)
                    // Reads only the first entry of values; a non-numeric value leaves that metric
                    // null.
                    val v = m.optJSONArray("values")
                        ?.optJSONObject(0)?.opt("value") as? Number
                    val int = v?.toInt()
                    // Unrecognised metric names are ignored, and if a name repeats, the last one
                    // wins.
                    when (m.optString("name")) {
                        "post_impressions" -> impressions = int
                        "post_impressions_unique" -> reachUnique = int
                        "post_clicks" -> clicks = int
                    }
                }
            }
        }
        // The null fallbacks make absent text fields null rather than "".
        return Engagement(
            postId = p.optString("id", null),
            permalink = p.optString("permalink_url", null),
            message = p.optString("message", null),
            createdTime = p.optString("created_time", null),
            reactions = flattenSummaryCount(p, "reactions"),
            comments = flattenSummaryCount(p, "comments"),
            shares = p.optJSONObject("shares")?.optInt("count", 0) ?: 0,
            impressions = impressions,
            reachUnique = reachUnique,
            clicks = clicks,
            insightsError = if (p.has("_insights_error"))
                p.getString("_insights_error") else null
        )
    }
}
