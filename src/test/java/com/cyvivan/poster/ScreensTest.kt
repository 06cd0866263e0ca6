/*
 * Drives the agreement, first-time setup, Calendar, Recap, Brand, Settings and History screens
 * through MainActivity as a user would. It then checks the rules those screens rest on in
 * OccasionPicker, CalendarStore, BrandingStore and EngagementHistory directly. The helpers find
 * nodes by their visible label. beside() and toggle() go further and match other nodes whose
 * bounds overlap the label's row vertically, which pairs a metric with its value or a row with its
 * switch. Saved edits are checked through the stores and again after recreate(), which rebuilds
 * the activity so it must read back what was stored. Settings is re-read on each access.
 */
package com.cyvivan.poster

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.cyvivan.poster.data.AccountsStore
import com.cyvivan.poster.data.BrandingStore
import com.cyvivan.poster.data.CalendarEntry
import com.cyvivan.poster.data.CalendarStore
import com.cyvivan.poster.data.ConfigRepository
import com.cyvivan.poster.data.EngagementHistory
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.post.FacebookPoster
import com.cyvivan.poster.work.Scheduler
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.HostRunner
import stubs.StandIns

/** Jobs 2, 4 and 13-17: the other screens, driven as a user drives them; then the rules they rest on. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * Not annotated itself; it runs inside the chain below, after ConfiguredUser has stored the
     * settings.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ConfiguredUser()).around(compose)

    /**
     * A getter, so each read sees the latest stored settings.
     */
    private val settings get() = Settings(app)

    /**
     * Requires Role.Tab as well as the text, so a tab is not confused with a heading or button
     * showing the same word.
     */
    private fun open(tab: String) =
        compose.onNode(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    /**
     * Scrolls the node into view. Because finding it fails when it is absent, calling field() on
     * its own also asserts that a text exists.
     */
    private fun field(label: String) = compose.onNodeWithText(label).performScrollTo()
    private fun type(label: String, text: String) = field(label).performTextReplacement(text)
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Limits the match to nodes inside a dialog, since labels such as "Save" and "Edit" also
     * appear on the screen behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun recreate() = compose.activityRule.scenario.recreate()

    /**
     * The true argument reads the unmerged tree, so each Text keeps its own node and bounds.
     */
    private val textNodes get() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes()

    /** The other texts on the same line as [label] (a metric's value). */
    private fun beside(label: String): List<String> {
        val b = field(label).fetchSemanticsNode().boundsInRoot
        // Two rows overlap when each starts before the other ends. A label at 100..140 and a value
        // at 110..130 match; a node at 140..180 does not.
        return textNodes.filter { it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top }
            .flatMap { it.texts() }.filter { it != label }
    }

    /** Flips the switch on [label]'s row. */
    private fun toggle(label: String) {
        val b = field(label).fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        // Picks the first switch whose bounds overlap the label's row. If none does, the index is
        // -1 and the lookup below fails the test.
        val i = switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top }
        switches[i].performClick()
    }


    // ---- Job 2 ----

    @Test fun privacyPolicyOpensFromTheAgreementAndSignUpAndCloses() {
        // Both flags off makes the recreated activity show the agreement first.
        settings.apply { agreementAccepted = false; signedUp = false }
        recreate()
        // The same policy dialog must open and close from both places.
        for (button in listOf("View Privacy Policy", "How we use your details")) {
            compose.onNodeWithText(button).performClick()
            compose.onNodeWithText("Privacy Policy").assertExists()
            compose.onNodeWithText("1. Registration details we collect.", substring = true).assertExists()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Privacy Policy").assertDoesNotExist()
            // Only on the agreement pass: ticking the box and accepting moves on to sign-up, where
            // the second button is shown.
            if (button.startsWith("View")) {
                compose.onNode(isToggleable()).performClick()
                compose.onNodeWithText("Accept & Continue").performClick()
            }
        }
    }

    // ---- Job 4 ----

    @Test fun firstTimeSetupSavesAndRearmsThenHomeShowsThePosterScreen() {
        // A blank Page token sends Home to first-time setup.
        settings.fbPageToken = ""
        recreate()
        compose.waitForText("First-time setup")
        field("Last recap sent: not yet")
        val at = 1_760_000_000_000L
        settings.lastRecapAt = at
        // Moving to STARTED and back to RESUMED makes the screen re-read lastRecapAt on resume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The time is shown in the device's default locale with the pattern "dd MMM, hh:mm a".
        field("Last recap sent: " + SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date(at)))

        type("Facebook Page access token", "new-token")
        toggle("Auto post every day")
        toggle("Send evening recap")
        type("Post time — hour (0-23)", "7")
        // Flipping the switches schedules nothing; the work is only enqueued on Save.
        assertFalse(enqueued(Scheduler.WORK_NAME))
        tap("Save")
        compose.waitForText("Saved ✓")
        assertEquals("new-token", settings.fbPageToken)
        assertEquals(7, settings.postHour)
        assertTrue(settings.autoEnabled && settings.recapEnabled)
        // Saving with both switches on enqueues the daily post work and the recap work.
        assertTrue(enqueued(Scheduler.WORK_NAME) && enqueued(Scheduler.RECAP_WORK_NAME))

        // Leaving Home and coming back shows the generator, now that a token is saved.
        open("History")
        open("Home")
        compose.onNodeWithText("Generate poster").assertExists()
        compose.onNodeWithText("First-time setup").assertDoesNotExist()
    }

    // ---- Job 13 ----

    @Test fun calendarIsSortedEditsAreSavedAndResetRestoresTheBundledList() {
        open("Calendar")
        val today = OccasionPicker.todayIst()
        // The expected order sorts entries by their next occurrence counted from today in IST.
        val bySoonest = CalendarStore(app).entries().sortedBy { OccasionPicker.nextOccurrence(it.monthDay, today) }.map { it.title }
        // The list may not compose every row, so only the titles on screen are compared.
        val shown = compose.screenTexts().filter { it in bySoonest }
        assertTrue(shown.toString(), shown.size >= 2)
        // The titles shown must be the first ones in the expected order, in that order.
        assertEquals(bySoonest.take(shown.size), shown)

        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.onNodeWithText("Title").performTextReplacement("Clinic Open Day")
        compose.onNodeWithText("Save").performClick()
        // The second row's Edit then opens its dialog, from which that entry is removed.
        compose.onAllNodesWithText("Edit")[1].performScrollTo().performClick()
        compose.onNodeWithText("Remove").performClick()

        compose.onNodeWithText("+ Add").performClick()
        compose.waitForText("Add custom day")
        // Save is disabled while the title is empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Title").performTextReplacement("Free eye camp")
        compose.onNodeWithText("Save").assertIsEnabled()
        // "13-05" has month 13, so it is not a valid date and Save stays disabled.
        compose.onNodeWithText("Date (MM-DD, e.g. 08-15)").performTextReplacement("13-05")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Date (MM-DD, e.g. 08-15)").performTextReplacement("12-31")
        // A title of only whitespace counts as blank.
        compose.onNodeWithText("Title").performTextReplacement(" ")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Title").performTextReplacement("Free eye camp")
        compose.onNodeWithText("Save").performClick()

        recreate()
        compose.waitForText("Clinic Open Day")
        val saved = CalendarStore(app).entries()
        // One entry was removed and one added, so the count is unchanged.
        assertEquals(bySoonest.size, saved.size)
        // The new day is stored last, not in date order. Its title fills both text fields and the
        // other two fields are null.
        assertEquals(CalendarEntry("12-31", "Free eye camp", "Free eye camp", null, null), saved.last())
        assertTrue("Clinic Open Day" in saved.map { it.title })
        // The two soonest titles are gone: one was renamed and the other removed.
        assertTrue(bySoonest[0] !in saved.map { it.title } && bySoonest[1] !in saved.map { it.title })

        compose.onNodeWithText("Reset").performClick()
        // Reset puts back the bundled calendar exactly.
        assertEquals(ConfigRepository(app).calendar, CalendarStore(app).entries())
        compose.onNodeWithText(bySoonest[0]).assertExists()
        // The Reset button hides once the list matches the bundled one.
        compose.onNodeWithText("Reset").assertDoesNotExist()
    }

    @Test fun generateProposalsMakesThatOccasionsPoster() {
        open("Calendar")
        // The first row on screen is the soonest occasion, so its button must generate that
        // occasion's poster.
        val soonest = CalendarStore(app).entries().minBy { OccasionPicker.nextOccurrence(it.monthDay, OccasionPicker.todayIst()) }
        compose.onAllNodesWithText("Generate proposals")[0].performClick()
        open("Home")
        compose.waitForText("Ready to post: ${soonest.title}")
        // A calendar-started generation counts one use, like the Home button.
        assertEquals(1, settings.usageCount)
    }

    // ---- Job 14 ----

    @Test fun recapFetchesTodaysMetricsAndSendsTheNotification() {
        open("Recap")
        tap("Fetch now")
        // With no post on the Page, fetching reports that nothing was found.
        compose.waitForText("No post found for today on the Page yet.")

        val post = FacebookPoster("clinic-page", "page-token").uploadPhoto(png("today.png"), "Heart care week\nBook now", published = true)
        val graph = StandIns.graph
        graph.react(post.postId!!, 3); graph.share(post.postId!!, 2)
        // Four views by "a" and one by "b" give 5 impressions but only 2 unique viewers.
        graph.view(post.postId!!, 4, "a"); graph.view(post.postId!!, 1, "b")
        tap("Fetch now")
        compose.waitForText("Heart care week")
        assertEquals(listOf("3"), beside("Reactions"))
        assertEquals(listOf("2"), beside("Shares"))
        assertEquals(listOf("5"), beside("Impressions"))
        // These values match the 3 reactions, 2 shares and 5 views from two viewers recorded
        // above.
        assertEquals(listOf("2"), beside("Reach (unique)"))

        tap("Send recap notification now")
        compose.waitForText("Recap job queued")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // WorkManager starts the worker on the main looper, which the wait must run.
        val mainLooper = shadowOf(android.os.Looper.getMainLooper())
        // Each poll first idles the main looper, then waits for the worker's log line.
        compose.waitUntil(30_000) { mainLooper.idle(); "recap → Reactions 3" in settings.getLog() }
        // Sending a recap stores when it was sent.
        assertTrue(settings.lastRecapAt > 0)
        val extras = notifications.allNotifications.single().extras
        assertEquals("Metro Poster — evening recap", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification's big text begins with the fetched counts, including 0 comments.
        assertTrue(extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Reactions 3 · Comments 0 · Shares 2"))
    }

    @Test fun insightsShowTheBestHourAndRepostTheWinner() {
        val image = png("winner.png")
        val month = YearMonth.now(OccasionPicker.IST).toString()
        EngagementHistory(app).apply {
            // Hour 9 has reaches 50 and 30 (average 40), and hour 18 has 10, 20 and 30 (average
            // 20). So 09:00 wins with 40, and the reach-50 post wins the month.
            listOf(9 to 50, 9 to 30, 18 to 10, 18 to 20, 18 to 30).forEachIndexed { i, (hour, reach) ->
                recordPosted("$month-0${i + 1}", hour, if (reach == 50) "Winner" else "Post $i", image.path, "p$i")
                recordMetrics("$month-0${i + 1}", reach, 1, 0, 0, null)
            }
        }
        open("Recap")
        field("Best posting hour so far: 09:00 IST (avg reach/score 40). Adjust the daily time in Settings if it differs.")
        // The top post's score here equals its reach, 50.
        field("Top post this month: Winner (score 50)")
        tap("Repost this month's winner")
        compose.waitForText("Winner reposted")
        val post = StandIns.graph.posts.single()
        assertTrue(post.published && post.message.startsWith("Our most-loved post this month"))
        // The repost uploads the winner's own image: the byte count equals the file's length.
        assertEquals(image.length(), StandIns.graph.photos.single().bytes.size.toLong())
    }

    // ---- Job 15 ----

    @Test fun brandEditsAreSavedAndResetEverythingRestoresDefaults() {
        // Read before editing, to compare the saved result against the bundled defaults.
        val defaults = ConfigRepository(app).hospitalConfig
        open("Brand")
        type("Brand name", "Lakeside Clinic")
        type("Primary", "#0A7A5A")
        // "teal" is not a hex colour, and the check below expects the accent unchanged.
        type("Accent", "teal")
        type("Doctor name", "Dr. R. Rao")
        tap("Save changes")
        compose.waitForText("Saved. Generate a new poster")
        val store = BrandingStore(app)
        // Only the name and the valid primary colour differ from the defaults.
        assertEquals(defaults.copy(hospitalName = "Lakeside Clinic", primaryColor = "#0A7A5A"), store.hospitalConfig())
        assertEquals("Dr. R. Rao", store.doctor()!!.name)

        recreate()
        // The edit survives an activity rebuild.
        field("Brand name").assert(hasText("Lakeside Clinic"))
        tap("Reset everything to defaults")
        assertEquals(defaults, BrandingStore(app).hospitalConfig())
        field("Brand name").assert(hasText(defaults.hospitalName))
        // After reset, the doctor field shows the first bundled doctor.
        field("Doctor name").assert(hasText(ConfigRepository(app).doctors.first().name))
    }

    // ---- Job 16 ----

    @Test fun settingsAndExtraAccountsAreSaved() {
        open("Settings")
        type("IG user ID", "ig-9")
        // Picks the 2K image size through its click action.
        compose.onNodeWithText("2K").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("हिन्दी").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        toggle("Run automatically every day")
        type("Post hour (0-23)", "7")
        tap("Save")
        // Saving with the daily switch on reports when the next run is due.
        compose.waitForText("Saved. Next run in ~")
        assertEquals("ig-9", settings.igUserId)
        assertEquals("2K", settings.imageSize)
        // Choosing the Hindi chip stores the value "hindi".
        assertEquals("hindi", settings.captionLanguage)
        assertEquals(7, settings.postHour)
        assertTrue(enqueued(Scheduler.WORK_NAME))

        tap("Add")
        inDialog("Label").performTextReplacement("Branch")
        inDialog("Page ID").performTextReplacement("branch-page")
        // Save stays disabled until the page access token is filled in as well.
        inDialog("Save").assertIsNotEnabled()
        inDialog("Page access token").performTextReplacement("branch-token")
        inDialog("Save").performClick()
        val added = AccountsStore(app).accounts().single()
        assertEquals(listOf("Branch", "branch-page", "branch-token"), listOf(added.label, added.pageId, added.pageToken))

        tap("Edit")
        inDialog("Label").performTextReplacement("Branch 2")
        inDialog("Save").performClick()
        // Editing changes only the label and keeps the account's other fields.
        assertEquals(listOf(added.copy(label = "Branch 2")), AccountsStore(app).accounts())
        tap("Edit")
        inDialog("Delete").performClick()
        // Delete removes the account from the store, and the row leaves the screen.
        assertTrue(AccountsStore(app).accounts().isEmpty())
        compose.onNodeWithText("Branch 2").assertDoesNotExist()
    }

    @Test fun subscriptionLinksCodesAndSupportMail() {
        open("Settings")
        // The settings user starts with a fresh trial.
        field("Free trial: 5 of 5 posters left")
        // Each plan or top-up button opens its own payment link.
        for ((button, link) in listOf("Quarterly — ₹8,000" to "PLACEHOLDER_QUARTERLY", "+20 generations" to "PLACEHOLDER_TOPUP_20")) {
            compose.onNodeWithText(button, substring = true).performScrollTo().performClick()
            compose.activityRule.scenario.onActivity { assertEquals("https://rzp.io/rzp/$link", shadowOf(it).nextStartedActivity.dataString) }
        }
        tap("Activate")
        compose.waitForText("Enter your unlock code.")
        // An empty code is rejected on screen, with no call to the licence server.
        assertTrue(StandIns.license.checks.isEmpty())
        type("Unlock code", "ABC-123")
        tap("Activate")
        compose.waitForText("That code is invalid or inactive.")
        // A refused code leaves the user unsubscribed.
        assertEquals(listOf("ABC-123"), StandIns.license.codes)
        assertFalse(settings.isSubscribed())

        tap("Email support")
        compose.activityRule.scenario.onActivity { activity ->
            val mail = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            // The mail intent targets the address set in SupportSection.
            assertEquals("mailto:support@acmestudio.example", mail.dataString)
        }
    }

    // ---- Job 17 ----

    @Test fun historyShowsTheRunLog() {
        open("History")
        compose.onNodeWithText("No runs yet. Generate a poster or enable daily automation.").assertExists()
        // The log is written behind the screen; switching tabs away and back makes History read it
        // again.
        settings.appendLog("[2026-01-05 06:00] posted World Health Day")
        open("Home")
        open("History")
        compose.onNodeWithText("[2026-01-05 06:00] posted World Health Day", substring = true).assertExists()
        compose.onNodeWithText("No runs yet", substring = true).assertDoesNotExist()
    }

    // ---- The rules these jobs rest on ----

    @Test fun occasionsComeInNextOccurrenceOrder() {
        // Every field holds the month-day, so the title names the entry in the results.
        fun e(md: String) = CalendarEntry(md, md, md, null, null)
        val up = OccasionPicker.getUpcoming(listOf(e("01-05"), e("02-30"), e("03-11"), e("03-10")), LocalDate.of(2026, 3, 10))
        // Today counts as 0 days away. "01-05" has already passed, so it falls next year, 301 days
        // on. "02-30" resolves to 2027-03-01, 356 days on. The results are sorted by days away.
        assertEquals(listOf("03-10" to 0L, "03-11" to 1L, "01-05" to 301L, "02-30" to 356L), up.map { it.entry.title to it.daysAway })
        assertEquals(LocalDate.of(2027, 3, 1), up.last().date)
    }

    @Test fun calendarStoreFallsBackToTheBundledListOnABadFile() {
        val file = File(app.filesDir, "custom_calendar.json")
        // A well-formed file whose entry has no title is rejected as a whole.
        file.writeText("""[{"month_day": "01-01", "subject": "no title"}]""")
        assertEquals(ConfigRepository(app).calendar, CalendarStore(app).entries())
        file.writeText("not json")
        assertEquals(ConfigRepository(app).calendar, CalendarStore(app).entries())
        // The mere presence of the file marks the calendar as customized, even when its content
        // was rejected.
        assertTrue(CalendarStore(app).isCustomized())
    }

    @Test fun brandingNormalisesColoursAndBlankFieldsFallBack() {
        val d = ConfigRepository(app)
        val store = BrandingStore(app)
        // The name is trimmed, a blank tagline falls back, "1a2b3c" is normalised to "#1A2B3C",
        // and the three-digit "#FFF" accent falls back to the default.
        store.save(" Lakeside ", " ", "", "", "", "1a2b3c", "#FFF", "", "", "")
        val cfg = store.hospitalConfig()
        assertEquals(listOf("Lakeside", d.hospitalConfig.tagline, "#1A2B3C", d.hospitalConfig.accentColor),
            listOf(cfg.hospitalName, cfg.tagline, cfg.primaryColor, cfg.accentColor))
        // With no doctor name given, the first bundled doctor is used.
        assertEquals(d.doctors.first(), store.doctor())
    }

    @Test fun bestHourNeedsFiveMeasuredPosts() {
        val h = EngagementHistory(app)
        (1..5).forEach { h.recordPosted("2026-01-0$it", if (it <= 2) 9 else 18, "Post $it", "", "p$it") }
        (1..4).forEach { h.recordMetrics("2026-01-0$it", it * 10, null, null, 0, null) }
        h.recordMetrics("2026-01-06", 999, null, null, 0, null) // no post that day: ignored
        // Only four posts are measured, so there is no best hour yet.
        assertNull(h.bestHour())
        h.recordMetrics("2026-01-05", null, 30, 10, 10, null) // no reach: score is 30 + 10 + 10
        // Hour 9 averages (10+20)/2 = 15, while hour 18 averages (30+40+50)/3 = 40.
        assertEquals(18 to 40, h.bestHour())
        // Post 5's score of 50 is the highest in January.
        assertEquals("Post 5", h.bestOfMonth("2026-01")!!.title)
        // A month with no posts has no best post.
        assertNull(h.bestOfMonth("2026-02"))
    }
}
