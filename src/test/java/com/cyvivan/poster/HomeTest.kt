package com.cyvivan.poster

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cyvivan.poster.data.Account
import com.cyvivan.poster.data.AccountsStore
import com.cyvivan.poster.data.EngagementHistory
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.HostRunner
import stubs.StandIns

/** Jobs 5-12: the Home tab, driven as a user drives it, with the stand-ins answering. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule sets up first and tears down last, so the user's settings are stored before
     * the compose rule starts the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ConfiguredUser()).around(compose)
    /**
     * This is a getter, so each access builds a new Settings over app and reads the currently
     * stored values instead of a snapshot.
     */
    private val settings get() = Settings(app)

    /**
     * Gives the sorted file names in filesDir/posters. listFiles() returns null when the directory
     * does not exist, and orEmpty turns that into an empty list, so a test can assert that no
     * poster was written.
     */
    private fun posters() = File(app.filesDir, "posters").listFiles().orEmpty().map { it.name }.sorted()

    /**
     * The later assertions read the poster and caption files, so this waits for the ready text
     * rather than returning right after the tap.
     */
    private fun generate() {
        compose.onNodeWithText("Generate poster").performClick()
        compose.waitForText("Ready to post:")
    }

    @Test fun generateMakesABrandedPosterWithItsCaption() {
        generate()
        // single fails if generation wrote no png or more than one, so this also proves that
        // exactly one poster was kept.
        val png = posters().single { it.endsWith(".png") }
        // The caption file shares the image's base name: for example, "abc.png" is read back as
        // "posters/abc.txt".
        val caption = File(app.filesDir, "posters/" + png.replace(".png", ".txt")).readText()
        compose.onNodeWithText(caption.trim(), substring = true).assertExists()
        // One finished generation counts exactly one use.
        assertEquals(1, settings.usageCount)
        // The only image request must carry the configured tone and both brand colours in its
        // prompt.
        val prompt = imageCalls().single().prompt
        assertTrue(prompt, "Tone: warm, hopeful and community-minded" in prompt)
        assertTrue(prompt, "primary #BE2527 with an #DE2220 accent" in prompt)
        assertEquals(1, StandIns.prompts.fetches)
        // The caption came from the AI call, not from the template fallback.
        assertTrue(StandIns.gemini.calls.any { it.aspect.isBlank() } && "AI caption failed" !in settings.getLog())
    }

    /**
     * With twoCandidates on, the four files are two options with their captions. Picking option 2
     * must leave two files, so the unchosen option's files are deleted.
     */
    @Test fun twoOptionsKeepTheChosenOneAndDeleteTheOther() {
        settings.twoCandidates = true
        compose.onNodeWithText("Generate poster").performClick()
        compose.waitForText("Two options ready")
        assertEquals(4, posters().size)
        compose.onNodeWithText("Use option 2").performScrollTo().performClick()
        compose.waitForText("Ready to post:")
        assertEquals(2, posters().size)
    }

    @Test fun aTweakChipRegeneratesWithItsHint() {
        generate()
        val before = imageCalls().size
        // Invokes the chip's click semantics action directly instead of injecting a touch, after
        // checking that the chip is enabled.
        compose.onNodeWithText("More vibrant and colourful").performScrollTo().assertIsEnabled()
            .performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        // Waits for both a new image request and usageCount reaching 2, so a tweak counts as a
        // second use.
        compose.waitUntil(30_000) { imageCalls().size > before && settings.usageCount == 2 }
        compose.waitForText("Ready to post:")
        // Every prompt sent after the tweak, including any retry, must carry the tweak's hint.
        val prompts = imageCalls().drop(before).map { it.prompt }
        assertTrue(prompts.toString(), prompts.isNotEmpty() && prompts.all { "make this version: more vibrant and colourful" in it })
    }

    @Test fun postGoesToEveryChannelAndIsRecorded() {
        // Turns on the Instagram, WhatsApp and reel channels together, so one Post tap exercises
        // all of them.
        settings.apply { postToInstagram = true; igUserId = "ig-main"; shareToWhatsApp = true; postReel = true }
        // Adds one extra account, so the post must also reach a second Page.
        AccountsStore(app).save(listOf(Account("a1", "Branch", "branch-page", "branch-token", "")))
        generate()
        // Reads the occasion title from the ready text: "Ready to post: X" gives "X". The true
        // argument makes hasText match a substring.
        val title = compose.onAllNodes(androidx.compose.ui.test.hasText("Ready to post: ", true)).fetchSemanticsNodes()
            .first().texts().first().substringAfter(": ")
        compose.onNodeWithText("Post").performClick()
        // Waits up to 90 seconds for the WhatsApp line among the post results.
        compose.waitForText("WhatsApp:", timeoutMillis = 90_000)
        val graph = StandIns.graph
        // The main Page's post is the published one with no video attached; the reel is checked
        // separately below.
        val main = graph.posts.single { it.pageId == "clinic-page" && it.published && it.videoId == null }
        assertTrue(main.message.isNotBlank())
        // A comment must be added under that same main post, found by its id.
        assertTrue(graph.comments.single { it.postId == main.id }.message.startsWith("\uD83D\uDCDE Book an appointment"))
        // Exactly one Instagram media was created, under the configured user id.
        assertEquals("ig-main", graph.igMedia.single().igUserId)
        assertTrue(graph.posts.any { it.pageId == "branch-page" && it.published })
        compose.waitForText("Main → Facebook video: posted", timeoutMillis = 1000)
        // The uploaded reel must be larger than 18,000 bytes.
        assertTrue(graph.videos.single().size > 180 * 100)
        // The main post went into the engagement history: measured, it is the month's top post.
        val today = OccasionPicker.todayIst()
        // Measuring today's entry gives it a score, so it becomes the month's best.
        EngagementHistory(app).recordMetrics(today.toString(), 12, 3, 1, 0, 20)
        // bestOfMonth takes a "yyyy-MM" key. take(7) cuts it from the ISO date, for example
        // "2026-03-10" gives "2026-03".
        assertEquals(title, EngagementHistory(app).bestOfMonth(today.toString().take(7))!!.title)
    }

    @Test fun carouselPostsThreeSlidesAsOnePost() {
        compose.onNodeWithText("Carousel").performClick()
        compose.waitForText("Carousel ready (3 slides)")
        // Each slide preview takes under half the screen's width, not its bitmap's.
        val width = compose.onRoot().fetchSemanticsNode().size.width
        // For a root 1000 pixels wide, the slide's width must fall in 300..500, set by the layout
        // rather than by the bitmap's size.
        assertTrue(compose.onNodeWithContentDescription("Slide 1").fetchSemanticsNode().size.width in width * 3 / 10..width / 2)
        compose.onNodeWithText("Post carousel to Facebook").performScrollTo().performClick()
        compose.waitForText("Carousel posted")
        // All three slides belong to one published post, as three photo ids.
        assertEquals(3, StandIns.graph.posts.single { it.published }.photoIds.size)
    }

    @Test fun shareOpensAChooserWithThePosterAndCaption() {
        generate()
        compose.onNodeWithText("Share to WhatsApp").performScrollTo().performClick()
        compose.activityRule.scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser carries the ACTION_SEND intent under EXTRA_INTENT, as
            // WhatsAppShare.chooserIntent builds it.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The authority is packageName + ".fileprovider", the one chooserIntent passes to
            // FileProvider.getUriForFile.
            assertEquals("content://com.cyvivan.poster.fileprovider", "${uri.scheme}://${uri.authority}")
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.isNotBlank())
        }
    }

    @Test fun aPreparedDraftShowsAndDiscardClearsIt() {
        val image = png("draft.png")
        // The pending fields are written before recreate(), so the rebuilt activity finds the
        // draft on its first read.
        settings.apply { pendingDate = "2026-12-17"; pendingImage = image.path; pendingTitle = "World Health Day" }
        compose.activityRule.scenario.recreate()
        compose.waitForText("Draft ready for 2026-12-17")
        compose.onNodeWithText("Discard and regenerate instead").performScrollTo().performClick()
        compose.waitForText("Draft discarded")
        compose.onNodeWithText("Draft ready for", substring = true).assertDoesNotExist()
        // Discarding clears the stored pending date to an empty string, not just the banner.
        assertEquals("", settings.pendingDate)
    }

    @Test fun afterTheTrialThePaywallShowsAndTheLicenceServerRefusesCodes() {
        // Using up the free limit means the next Generate must show the paywall instead of
        // generating.
        settings.usageCount = Settings.FREE_LIMIT
        compose.onNodeWithText("Generate poster").performClick()
        compose.waitForText("Subscribe to continue")
        compose.onNodeWithText("Unlock code (in your email)").performScrollTo().performTextInput("PLACEHOLDER-1M-CODE")
        compose.onNodeWithText("Unlock").performScrollTo().performClick()
        compose.waitForText("Invalid or inactive code.")
        assertEquals("PLACEHOLDER-1M-CODE", StandIns.license.checks.single().code)
        // A refused code must not let a poster through.
        assertTrue(posters().isEmpty())
        compose.onNodeWithText("Monthly — ₹3,000").performScrollTo().performClick()
        compose.activityRule.scenario.onActivity {
            // The plan button opens its payment link as the started activity's data.
            assertEquals("https://rzp.io/rzp/MONTHLY_PLAN_LINK", shadowOf(it).nextStartedActivity.dataString)
        }
    }
}
