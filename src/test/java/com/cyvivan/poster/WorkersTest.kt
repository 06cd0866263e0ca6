/*
 * Runs the scheduled workers through WorkManager's test driver, as the device would. Each test
 * starts with the autopilot, evening-prep and recap switches on, and Scheduler.scheduleAll arms
 * them. fire then releases one armed request's delay and polls until that worker has queued its
 * next request. Results are read from the StandIns records, Robolectric's shadow of the
 * notification manager, and Settings fields and log. The last two tests check which chains the
 * switches arm and how far off the next run is.
 */
package com.cyvivan.poster

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.post.FacebookPoster
import com.cyvivan.poster.work.Scheduler
import java.io.File
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.HostRunner
import stubs.StandIns

/** Jobs 18-20: the three chains that Scheduler arms, run by WorkManager as the device would. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkersTest {
    @get:Rule val user = ConfiguredUser()
    /**
     * A new Settings and WorkManager handle is taken at each use.
     */
    private val settings get() = Settings(app)
    private val work get() = WorkManager.getInstance(app)

    @Before fun armTheChains() {
        // Must come before scheduleAll, so the requests land in the test instance whose driver
        // fire uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        settings.apply { autoEnabled = true; prepareEvening = true; recapEnabled = true }
        Scheduler.scheduleAll(app)
    }

    /** Lets the armed request of [name] fire and waits until it has re-armed itself. */
    private fun fire(name: String) {
        // Exactly one request under the name must be waiting; none or several throw here.
        val armed = work.getWorkInfosForUniqueWork(name).get().single { it.state == WorkInfo.State.ENQUEUED }
        // Lets the request run now instead of waiting out its delay to the set time.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(armed.id)
        val deadline = System.currentTimeMillis() + 60_000
        // Done once a request with another id is enqueued under the same name: the worker ran and
        // armed its next run. Gives up after 60 s with the Settings log.
        while (work.getWorkInfosForUniqueWork(name).get().none { it.id != armed.id && it.state == WorkInfo.State.ENQUEUED }) {
            check(System.currentTimeMillis() < deadline) { "$name did not run and re-arm; log: ${settings.getLog()}" }
            // The main looper is idled on each round so anything posted to it can run while the
            // worker executes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Maps each notification's title to its big text, else its plain text; if two share a title,
     * the later one wins.
     */
    private fun notifications(): Map<String, String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.associate {
            it.extras.getString(Notification.EXTRA_TITLE).orEmpty() to
                (it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: it.extras.getCharSequence(Notification.EXTRA_TEXT)).toString()
        }

    @Test fun dailyRunGeneratesPostsReportsAndReArms() {
        settings.shareToWhatsApp = true
        fire(Scheduler.WORK_NAME)
        // Exactly one published post on the configured page must exist.
        val post = StandIns.graph.posts.single { it.pageId == "clinic-page" && it.published }
        // The notification body is passed as the message, so a failure shows what it said.
        assertTrue(notifications().getValue("Metro Poster — done"), "Main → Facebook: posted" in notifications().getValue("Metro Poster — done"))
        assertTrue(notifications().containsKey("Share today's poster to WhatsApp"))
        assertTrue(StandIns.backend.heartbeats.single().ok)
        assertTrue(settings.getLog(), post.message.isNotBlank() && "→ Main → Facebook: posted" in settings.getLog())
    }

    @Test fun dailyRunSkipsADayOffAndUsesTonightsDraftOtherwise() {
        val today = OccasionPicker.todayIst()
        // ISO day values run 1 (Monday) to 7, so bit n-1 is day n. On a Wednesday: 1 shl 2 =
        // 0b0000100, and its inverse masked to seven bits is 0b1111011, every day but today.
        settings.postDaysMask = 0b1111111 and (1 shl (today.dayOfWeek.value - 1)).inv()
        fire(Scheduler.WORK_NAME)
        assertTrue(settings.getLog(), "Skipped — ${today.dayOfWeek} is not a scheduled posting day." in settings.getLog())
        assertTrue(StandIns.graph.posts.isEmpty())

        // Tonight's draft for today is posted (and cleared) instead of generating a new poster.
        val image = png("draft.png")
        // The draft is dated today and points at an image file and a caption file, so this run
        // should post it.
        val caption = File(app.filesDir, "draft.txt").apply { writeText("Prepared caption") }
        settings.apply {
            postDaysMask = 0b1111111
            pendingDate = today.toString(); pendingImage = image.path; pendingCaption = caption.path; pendingTitle = "Prepared"
        }
        fire(Scheduler.WORK_NAME)
        assertEquals("Prepared caption", StandIns.graph.posts.single { it.published }.message)
        // imageCalls keeps only calls with an aspect ratio, so no new poster image was requested.
        assertTrue(imageCalls().isEmpty())
        // Posting the draft clears its date to an empty string.
        assertEquals("", settings.pendingDate)
    }

    @Test fun eveningPrepMakesTomorrowsDraftAndNotifies() {
        fire(Scheduler.PREPARE_WORK_NAME)
        // The draft is dated tomorrow by the India calendar, not the host's.
        assertEquals(OccasionPicker.todayIst().plusDays(1).toString(), settings.pendingDate)
        assertTrue(File(settings.pendingImage).exists() && File(settings.pendingCaption).readText().isNotBlank())
        // The notification body starts with the draft's stored title.
        assertTrue(notifications().getValue("Tomorrow's poster is ready to review").startsWith(settings.pendingTitle))
        assertTrue("Prepared tomorrow's draft: ${settings.pendingTitle}" in settings.getLog())
    }

    @Test fun eveningRecapPullsTodaysMetricsRecordsAndNotifies() {
        // Posts today's photo on the configured page, then gives it 3 reactions and 2 shares for
        // the recap to collect.
        val postId = FacebookPoster("clinic-page", "page-token").uploadPhoto(png("today.png"), "Today's poster", aiTrack = true).postId!!
        StandIns.graph.react(postId, 3)
        StandIns.graph.share(postId, 2)
        // Taken before fire, so lastRecapAt must have been set during this run.
        val before = System.currentTimeMillis()
        fire(Scheduler.RECAP_WORK_NAME)
        val recap = notifications().getValue("Metro Poster — evening recap")
        // Comments read 0 because none were added.
        assertTrue(recap, recap.startsWith("Reactions 3 · Comments 0 · Shares 2"))
        assertTrue(settings.lastRecapAt >= before)
        assertTrue(settings.getLog(), "recap → Reactions 3" in settings.getLog())
    }

    @Test fun schedulingFollowsTheSwitches() {
        assertTrue(enqueued(Scheduler.WORK_NAME) && enqueued(Scheduler.RECAP_WORK_NAME) && enqueued(Scheduler.PREPARE_WORK_NAME))
        // Prep off drops only the prep; the daily run stays armed.
        settings.prepareEvening = false
        Scheduler.scheduleAll(app)
        assertTrue(enqueued(Scheduler.WORK_NAME) && !enqueued(Scheduler.PREPARE_WORK_NAME))
        // Autopilot off drops the daily run and the prep; the recap keeps its own switch.
        settings.apply { autoEnabled = false; prepareEvening = true }
        Scheduler.scheduleAll(app)
        assertTrue(!enqueued(Scheduler.WORK_NAME) && !enqueued(Scheduler.PREPARE_WORK_NAME) && enqueued(Scheduler.RECAP_WORK_NAME))
        // With the recap switch off as well, nothing stays armed.
        settings.recapEnabled = false
        Scheduler.scheduleAll(app)
        assertTrue(!enqueued(Scheduler.RECAP_WORK_NAME))
    }

    @Test fun theNextRunIsAtTheSetTimeInIndiaWithinADay() {
        val now = ZonedDateTime.now(OccasionPicker.IST)
        // The current minute has already begun, so it is taken as passed: the run is tomorrow.
        val delay = Scheduler.nextDelayMillis(now.hour, now.minute)
        // Example: at 10:15:30, the next 10:15 is 24 h minus 30 s away, or 86,370,000 ms, inside
        // 86,339,000 to 86,400,000.
        assertTrue(delay in (24 * 3600_000L - 61_000)..(24 * 3600_000L))
        // The extra second keeps a delay that ends a few milliseconds short of 06:00 from reading
        // as 05:59.
        val at = now.plusNanos(Scheduler.nextDelayMillis(6, 0) * 1_000_000).plusSeconds(1)
        assertEquals(6 to 0, at.hour to at.minute)
    }
}
