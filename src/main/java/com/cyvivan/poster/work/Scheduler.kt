package com.cyvivan.poster.work

import android.content.Context

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.Settings

import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/**
 * Schedules the daily post, the evening recap and the night-before prep as
 * unique one-time requests in IST; each enqueue replaces any pending one
 * (ExistingWorkPolicy.REPLACE).
 */
object Scheduler {

    const val WORK_NAME = "metro_daily_poster"
    const val RECAP_WORK_NAME = "metro_evening_recap"
    const val PREPARE_WORK_NAME = "metro_evening_prepare"

    /** Day chips of the setup form, Monday first: label i is bit i of Settings.postDaysMask. */
    val DAY_LABELS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /** Night-before prep runs at 8:00 PM IST. */
    private const val PREPARE_HOUR = 20
    private const val PREPARE_MINUTE = 0

    /** Delay until the next occurrence of (hour:minute) in IST. */
    fun nextDelayMillis(hour: Int, minute: Int): Long {
        val now = ZonedDateTime.now(OccasionPicker.IST)
        // Hour must be 0–23 and minute 0–59, or withHour/withMinute throw.
        val target = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // A target equal to now counts as passed. At 19:30 IST, a 20:00 target gives 1,800,000 ms.
        // At 20:00:30 it gives one day minus 30 s. IST has no DST, so plusDays adds exactly 24 h.
        val next = if (target.isAfter(now)) target else target.plusDays(1)
        return Duration.between(now, next).toMillis()
    }

    fun scheduleDaily(context: Context) {
        val settings = Settings(context)
        if (!settings.autoEnabled) {
            // Turning autopilot off cancels all three chains, the recap included.
            cancel(context)
            return
        }
        val delay = nextDelayMillis(settings.postHour, settings.postMinute)
        val request = OneTimeWorkRequestBuilder<DailyPosterWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .addTag(WORK_NAME)
            .build()
        // REPLACE drops any pending request, so rescheduling after a settings change moves the run
        // to the new time.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /** (Re)arm the evening recap run. Cancels it if the recap is off. */
    fun scheduleRecap(context: Context) {
        val settings = Settings(context)
        if (!settings.recapEnabled) {
            WorkManager.getInstance(context).cancelUniqueWork(RECAP_WORK_NAME)
            return
        }
        val delay = nextDelayMillis(settings.recapHour, settings.recapMinute)
        val request = OneTimeWorkRequestBuilder<EveningRecapWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .addTag(RECAP_WORK_NAME)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            RECAP_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /** (Re)arm the 8 PM night-before prep run. Cancels it if prep is off or autopilot is off. */
    fun schedulePrepare(context: Context) {
        val settings = Settings(context)
        // Prep only serves the automatic post, so it is dropped when autopilot is off.
        if (!settings.prepareEvening || !settings.autoEnabled) {
            WorkManager.getInstance(context).cancelUniqueWork(PREPARE_WORK_NAME)
            return
        }
        val delay = nextDelayMillis(PREPARE_HOUR, PREPARE_MINUTE)
        val request = OneTimeWorkRequestBuilder<PrepareWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .addTag(PREPARE_WORK_NAME)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            PREPARE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /** Ensure every chain is armed. */
    fun scheduleAll(context: Context) {
        // Order matters: with autopilot off, scheduleDaily cancels the recap, then scheduleRecap
        // re-arms it if the recap is on.
        scheduleDaily(context)
        scheduleRecap(context)
        schedulePrepare(context)
    }

    /** Run the recap immediately. */
    fun runRecapNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<EveningRecapWorker>()
            .addTag(RECAP_WORK_NAME)
            .build()
        // A separate unique name keeps the immediate run from replacing the scheduled recap, and
        // cancel() never stops it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            RECAP_WORK_NAME + "_now",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(RECAP_WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(PREPARE_WORK_NAME)
    }
}
