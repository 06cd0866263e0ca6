package com.cyvivan.poster.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyvivan.poster.PosterPipeline
import com.cyvivan.poster.data.Settings

/**
 * Runs the automatic posting pipeline in the background, reports the outcome in a
 * notification (optionally offering a WhatsApp share of the generated poster) and
 * re-arms the next daily run.
 */
class DailyPosterWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val settings = Settings(applicationContext)
        Notifications.ensureChannel(applicationContext)
        // Failures in building the pipeline or in runAuto land here and are reported instead of
        // failing the work.
        val result = try {
            val pipeline = PosterPipeline(applicationContext)
            pipeline.runAuto()
        } catch (e: Exception) {
            settings.appendLog("Worker crashed: ${e.message}")
            Notifications.showResult(
                applicationContext,
                "Metro Poster — error",
                e.message ?: "Unknown error",
            )
            // Re-arm tomorrow's run.
            Scheduler.scheduleDaily(applicationContext)
            // Success even on failure, so WorkManager applies no retry backoff; the next attempt
            // comes only from the re-armed daily schedule.
            return Result.success()
        }

        val title = if (result.ok) "Metro Poster — done" else "Metro Poster — needs attention"
        Notifications.showResult(
            applicationContext,
            title,
            result.messages.joinToString("\n"),
        )
        // The share notification needs both the setting and a generated poster; generated is null
        // when nothing was produced.
        if (settings.shareToWhatsApp) {
            result.generated?.let {
                Notifications.showWhatsAppShare(applicationContext, it.imageFile, it.caption)
            }
        }
        // Re-arm tomorrow's run.
        Scheduler.scheduleDaily(applicationContext)
        return Result.success()
    }
}
