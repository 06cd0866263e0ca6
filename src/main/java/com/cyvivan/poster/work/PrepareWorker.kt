package com.cyvivan.poster.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.cyvivan.poster.PosterPipeline
import com.cyvivan.poster.data.Settings

/**
 * The night-before prep run (fires at 8 PM IST). It prepares tomorrow's poster
 * as a draft and notifies the user that it is ready to review.
 *
 * Best-effort: if anything fails here, the failure is logged and the morning
 * run generates fresh.
 */
class PrepareWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Always returns success, so WorkManager never retries. A failed prep is left for the morning
     * run.
     */
    override suspend fun doWork(): Result {
        val settings = Settings(applicationContext)
        Notifications.ensureChannel(applicationContext)

        try {
            val generated = PosterPipeline(applicationContext).prepareTomorrow()
            // Null means no draft was produced, and then nothing is shown or logged.
            if (generated != null) {
                // With postHour 6 and postMinute 5 this reads "06:05 unless you regenerate or
                // discard it."
                val postTimeText = "%02d:%02d unless you regenerate or discard it.".format(
                    settings.postHour,
                    settings.postMinute
                )
                Notifications.showResult(
                    applicationContext,
                    "Tomorrow's poster is ready to review",
                    "${generated.picked.title}\nOpen the app to preview it — it posts automatically at $postTimeText"
                )
                settings.appendLog("Prepared tomorrow's draft: ${generated.picked.title}")
            }
        } catch (t: Exception) {
            settings.appendLog("Prepare worker failed: ${t.message} — 6 AM run will generate fresh.")
        }

        // Re-arm the next prep run.
        Scheduler.schedulePrepare(applicationContext)
        return Result.success()
    }
}
