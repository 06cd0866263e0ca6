/*
 * Fetches the day's Page engagement on the IO dispatcher and stores the metrics when a post came
 * back. It then shows and logs a recap whose text depends on the returned status. Any exception
 * along that path becomes an error notification and log line instead. The next recap is scheduled
 * afterwards, and the worker reports success rather than failure, so WorkManager does not retry
 * and later runs come only from the schedule.
 */
package com.cyvivan.poster.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyvivan.poster.data.EngagementHistory
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.post.EngagementClient
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Evening worker: pulls today's engagement for the Page post, stores it in the
 * engagement history and shows a recap notification with reactions, comments, shares,
 * impressions, reach and clicks, then re-arms the next recap.
 */
class EveningRecapWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val settings = Settings(applicationContext)
        Notifications.ensureChannel(applicationContext)
        // Computed before the try so that both the success and error log lines carry the same IST
        // timestamp.
        val now = LocalDateTime.now(OccasionPicker.IST)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

        try {
            val result = withContext(Dispatchers.IO) {
                // Page id and token are read from Settings on each run, so changes to them take
                // effect at the next recap.
                EngagementClient(settings.fbPageId, settings.fbPageToken).pullForDay()
            }
            // Store today's metrics in the engagement history.
            if (result.status == "ok" && result.post != null) {
                val hist = EngagementHistory(applicationContext)
                // Keyed by today's IST date in ISO form; clicks appear in the recap but are not
                // stored.
                hist.recordMetrics(
                    OccasionPicker.todayIst().toString(),
                    result.post.reachUnique,
                    result.post.reactions,
                    result.post.comments,
                    result.post.shares,
                    result.post.impressions,
                )
            }
            val title = "Metro Poster — evening recap"
            // Null reactions and comments print as 0, and null impressions, reach and clicks print
            // as a dash. For example, reactions null and reach 120 give "Reactions 0" and "Reach
            // 120".
            val msg = when (result.status) {
                "ok" -> {
                    val p = result.post
                    if (p != null) {
                        "Reactions ${p.reactions ?: 0} · Comments ${p.comments ?: 0} · " +
                            "Shares ${p.shares}\nImpressions ${p.impressions ?: "—"} · " +
                            "Reach ${p.reachUnique ?: "—"} · Clicks ${p.clicks ?: "—"}"
                    } else "Post found but no metrics returned."
                }
                "no_post" -> "No post found on the Page for today."
                else -> "Graph error: ${result.error}"
            }
            Notifications.showRecap(applicationContext, title, msg)
            // Set only on this path, so a failed recap leaves the previous time in place.
            settings.lastRecapAt = System.currentTimeMillis()
            // Newlines become " | " so the entry stays on one log line.
            settings.appendLog("[$now] recap → ${msg.replace("\n", " | ")}")
        } catch (e: Exception) {
            settings.appendLog("[$now] recap ERROR: ${e.message}")
            Notifications.showRecap(
                applicationContext,
                "Metro Poster — recap error",
                e.message ?: "Unknown error",
            )
        }
        // Outside the try, so the next recap is armed after both outcomes.
        Scheduler.scheduleRecap(applicationContext)
        return Result.success()
    }
}
