package com.cyvivan.poster.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers every main-Page post (date, IST hour, title, image, post id) and the metrics the
 * evening recap later pulls for it, kept as one JSON array in a SharedPreferences file.
 * Used to suggest the best posting hour and to pick the top post of each month.
 */
class EngagementHistory(context: Context) {

    private val prefs = context.getSharedPreferences("metro_engagement", Context.MODE_PRIVATE)

    /** One post; the metric fields stay null until recordMetrics runs for its date. */
    data class Entry(
        val date: String,
        val hour: Int,
        val title: String,
        val imagePath: String,
        val postId: String,
        val reachUnique: Int? = null,
        val reactions: Int? = null,
        val comments: Int? = null,
        val shares: Int? = null,
        val impressions: Int? = null,
    ) {
        /** True once metrics have been attached (shares is always set by recordMetrics). */
        val measured: Boolean get() = shares != null

        /** Unique reach when known, else reactions + comments + shares (missing counts as 0). */
        val score: Int get() = reachUnique ?: ((reactions ?: 0) + (comments ?: 0) + (shares ?: 0))
    }

    /** Appends a newly published post. */
    fun recordPosted(date: String, hour: Int, title: String, imagePath: String, postId: String) {
        synchronized(LOCK) { save(entries() + Entry(date, hour, title, imagePath, postId)) }
    }

    /** Attaches metrics to the latest post of [date]; does nothing if none was posted that day. */
    fun recordMetrics(date: String, reachUnique: Int?, reactions: Int?, comments: Int?, shares: Int, impressions: Int?) {
        synchronized(LOCK) {
            val list = entries().toMutableList()
            val i = list.indexOfLast { it.date == date }
            if (i < 0) return
            list[i] = list[i].copy(reachUnique = reachUnique, reactions = reactions,
                comments = comments, shares = shares, impressions = impressions)
            save(list)
        }
    }

    /**
     * The IST hour whose measured posts have the highest average score, with that (integer)
     * average; null until at least [MIN_MEASURED] posts have metrics.
     */
    fun bestHour(): Pair<Int, Int>? {
        val measured = entries().filter { it.measured }
        if (measured.size < MIN_MEASURED) return null
        return measured.groupBy { it.hour }
            .map { (hour, posts) -> hour to posts.sumOf { it.score } / posts.size }
            .maxByOrNull { it.second }
    }

    /** The measured post of [month] ("YYYY-MM") with the highest score, or null if none. */
    fun bestOfMonth(month: String): Entry? =
        entries().filter { it.measured && it.date.startsWith("$month-") }.maxByOrNull { it.score }

    /** All entries, oldest first; unreadable stored JSON yields an empty list. */
    private fun entries(): List<Entry> = runCatching {
        val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Entry(
                date = o.optString("date", ""), hour = o.optInt("hour", 0),
                title = o.optString("title", ""), imagePath = o.optString("imagePath", ""),
                postId = o.optString("postId", ""),
                reachUnique = o.intOrNull("reachUnique"), reactions = o.intOrNull("reactions"),
                comments = o.intOrNull("comments"), shares = o.intOrNull("shares"),
                impressions = o.intOrNull("impressions"),
            )
        }
    }.getOrDefault(emptyList())

    private fun save(list: List<Entry>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject()
                .put("date", e.date).put("hour", e.hour).put("title", e.title)
                .put("imagePath", e.imagePath).put("postId", e.postId)
                .put("reachUnique", e.reachUnique ?: JSONObject.NULL)
                .put("reactions", e.reactions ?: JSONObject.NULL)
                .put("comments", e.comments ?: JSONObject.NULL)
                .put("shares", e.shares ?: JSONObject.NULL)
                .put("impressions", e.impressions ?: JSONObject.NULL))
        }
        // commit, not apply: callers run on background threads (workers) whose process may
        // end right after, so the write is finished before returning.
        prefs.edit().putString(KEY, arr.toString()).commit()
    }

    /** An absent key and an explicit JSON null both read as null. */
    private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

    companion object {
        private const val KEY = "history"
        private const val MIN_MEASURED = 5
        /** Serialises read-modify-write across instances (pipeline and recap worker). */
        private val LOCK = Any()
    }
}
