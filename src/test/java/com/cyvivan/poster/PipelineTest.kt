package com.cyvivan.poster

import android.graphics.Bitmap
import android.graphics.Color
import com.cyvivan.poster.data.Account
import com.cyvivan.poster.data.AccountsStore
import com.cyvivan.poster.data.HospitalConfig
import com.cyvivan.poster.data.PostType
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.gen.ImageQA
import com.cyvivan.poster.gen.PosterComposer
import com.cyvivan.poster.gen.PromptBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.HostRunner
import stubs.StandIns

/** The rules under the Home tab's jobs, through PosterPipeline as MainViewModel joins it. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PipelineTest {
    /**
     * A plain rule here: these tests need only the configured settings, not a running activity.
     */
    @get:Rule val user = ConfiguredUser()
    private val settings get() = Settings(app)
    /**
     * Created lazily, on first use inside a test, so it is built after ConfiguredUser has stored
     * the settings rather than at construction of the test class.
     */
    private val pipeline by lazy { PosterPipeline(app) }
    /**
     * Defaults to STORY. The fallback test relies on the post type to tell cached backgrounds
     * apart.
     */
    private fun generate(postType: PostType = PostType.STORY) = runBlocking { pipeline.generate(pipeline.pickAuto()!!, postType) }

    @Test fun pastTheTrialOrACapEachPosterTakesACredit() {
        settings.usageCount = Settings.FREE_LIMIT
        // At FREE_LIMIT with no credits and no subscription, generation refuses with
        // TrialExpiredException.
        assertThrows(TrialExpiredException::class.java) { generate() }
        settings.credits = 1
        generate()
        // The one credit is spent: credits go from 1 to 0.
        assertEquals(0, settings.credits)
        // A subscriber at the daily cap without credits is told about the cap...
        settings.subscriptionExpiry = System.currentTimeMillis() + 86_400_000
        // Counts DAILY_CAP uses for today while the subscription runs for another day, so the cap
        // applies and its message reports 10 per day.
        repeat(Settings.DAILY_CAP) { settings.incrementUsage() }
        assertTrue(assertThrows(GenerationCapException::class.java) { generate() }.message!!.startsWith("Limit reached (10/day"))
        // ...but once the trial is over too, the expired trial is what is reported.
        settings.subscriptionExpiry = 0
        // With the subscription ended, the expired trial is reported instead of the cap.
        assertThrows(TrialExpiredException::class.java) { generate() }
    }

    @Test fun failedGenerationFallsBackToTheLastGoodBackgroundOfItsKind() {
        // A working model gives a real background, which is then kept as the last good one for
        // STORY.
        assertFalse(generate().usedFallback)
        settings.imageModel = "" // the image client refuses a blank model before any request
        // The failed STORY generation reuses the STORY background cached by the first call.
        assertTrue(generate().usedFallback)
        assertTrue("Fallback background used" in settings.getLog())
        // FEED has no cached background of its own, so the STORY one is not used and generation
        // fails.
        val none = assertThrows(RuntimeException::class.java) { generate(PostType.FEED) }
        assertTrue(none.message!!.startsWith("Image generation failed and no cached background"))
    }

    @Test fun captionsFollowTheChosenLanguageOrTheTemplate() {
        settings.captionLanguage = "hindi"
        // Hindi captions must contain at least one character in the Devanagari block, U+0900 to
        // U+097F.
        assertTrue(generate().caption.any { it in '\u0900'..'\u097F' })
        settings.aiCaptions = false
        val calls = StandIns.gemini.calls.size
        val template = generate()
        assertEquals(calls + 1, StandIns.gemini.calls.size)
        // The template's first line contains the picked occasion's title followed by " | ".
        assertTrue(template.caption, template.caption.lines().first().contains(" ${template.picked.title} | "))
    }

    @Test fun aChannelThatFailsDoesNotStopTheOthers() {
        // The first account has a blank page id and token. The second has valid ones.
        AccountsStore(app).save(listOf(Account("a1", "Broken", "", "", ""), Account("a2", "Branch", "branch-page", "branch-token", "")))
        val messages = runBlocking { pipeline.post(generate()) }
        // The broken account yields a FAILED message instead of throwing, so the loop carries on
        // to the branch.
        assertTrue(messages.toString(), "Broken: FAILED — page id / token not set." in messages)
        assertTrue(messages.toString(), messages.any { it.startsWith("Branch → Facebook: posted") })
        // Both the main Page and the branch were published, despite the broken account.
        assertEquals(setOf("clinic-page", "branch-page"), StandIns.graph.posts.filter { it.published }.map { it.pageId }.toSet())
        // An empty slide list is rejected with IllegalArgumentException before any posting.
        val noSlides = assertThrows(IllegalArgumentException::class.java) { runBlocking { pipeline.postCarousel(emptyList()) } }
        assertEquals("Generate a carousel first.", noSlides.message)
    }

    @Test fun imageQaRejectsFlatDarkAndWashedOutBackgrounds() {
        fun image(low: Int, high: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until 64) for (x in 0 until 64) {
                // A checkerboard of 2x2 blocks: (0,0) gets low, (2,0) gets high and (2,2) gets low
                // again, so every image has exactly two grey levels.
                val v = if ((x / 2 + y / 2) % 2 == 0) low else high
                setPixel(x, y, android.graphics.Color.rgb(v, v, v))
            }
        }
        // Equal levels give one flat colour.
        assertEquals("the image was almost a single flat colour with no visible scene", ImageQA.check(image(128, 128)).reason)
        // Levels 0 and 40 are both too dark.
        assertEquals("the image was far too dark to see the scene", ImageQA.check(image(0, 40)).reason)
        // Levels 230 and 255 are both too bright.
        assertEquals("the image was far too bright and washed out", ImageQA.check(image(230, 255)).reason)
        // Levels 60 and 200 give enough contrast and pass.
        assertTrue(ImageQA.check(image(60, 200)).ok)
    }

    @Test fun withoutBrandingTheChosenStyleStillReachesThePrompt() {
        // With useBrand false, the chosen style mode's text must still be in the prompt.
        val prompt = PromptBuilder.build("Heart health", PostType.FEED, null, emptyMap(), "Clinic", useBrand = false, styleMode = "illustration")
        assertTrue(prompt, PromptBuilder.STYLE_MODES.getValue("illustration") in prompt)
    }

    @Test fun theSloganSitsAboveTheCallToActionWhenThereIsNoDoctor() {
        // An all-black base, so any text or shape drawn over it changes pixels.
        val black = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val composer = PosterComposer(app)
        // The reference poster uses the default Overlay; rows that differ from it are the ones the
        // overlay draws.
        val plain = composer.compose(black, HospitalConfig(), PosterComposer.Overlay())
        // Rows of the lower half, above the contacts bar (91.5% down), drawn over the plain poster.
        fun drawnRows(o: PosterComposer.Overlay) = composer.compose(black, HospitalConfig(), o).let { p ->
            (315 until 545).filter { y -> (0 until 600).any { x -> p.getPixel(x, y) != plain.getPixel(x, y) } }
        }
        // With only a call to action, the first changed row is the top of the pill.
        val pillTop = drawnRows(PosterComposer.Overlay(cta = "Call us today")).first()
        val rows = drawnRows(PosterComposer.Overlay(slogan = "Stay well", cta = "Call us today"))
        // The slogan must start more than 10 rows above the pill's top, and the 10 rows just above
        // the pill must stay undrawn. For example, with the pill at 480 the slogan starts before
        // 470 and leaves rows 470 to 479 untouched.
        assertTrue("pill from $pillTop, drawn $rows", rows.first() < pillTop - 10 && (pillTop - 10 until pillTop).none { it in rows })
    }
}
