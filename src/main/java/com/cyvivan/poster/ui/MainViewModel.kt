/*
 * Drives a Compose screen that generates posters, lets the user pick between two candidates or
 * build a carousel, posts results, and handles license activation and usage reporting, exposing
 * everything as observable state. Each user action that launches a coroutine first returns if busy
 * is set, then sets busy, reports progress and errors through statusLine, and clears busy in a
 * finally block. The picked occasion and generated results are kept between calls so that
 * regenerate, chooseCandidate, postLast and postCarousel can act on them; these need an earlier
 * generation. A TrialExpiredException sets paywall, and only a successful unlock clears it.
 */
package com.cyvivan.poster.ui

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvivan.poster.GenerationCapException
import com.cyvivan.poster.PosterPipeline
import com.cyvivan.poster.TrialExpiredException
import com.cyvivan.poster.data.CalendarEntry
import com.cyvivan.poster.data.ConfigRepository
import com.cyvivan.poster.data.LicenseManager
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.PickedOccasion
import com.cyvivan.poster.data.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val pipeline = PosterPipeline(app)
    val repo = ConfigRepository(app)
    private val settings = Settings(app)
    private val license = LicenseManager(app)

    /**
     * Guards against overlapping operations; it is reset only in the finally block of the
     * coroutine that set it, so an early return@launch still clears it.
     */
    var busy by mutableStateOf(false); private set
    var statusLine by mutableStateOf(""); private set
    var preview by mutableStateOf<ImageBitmap?>(null); private set
    var caption by mutableStateOf(""); private set
    var lastTitle by mutableStateOf(""); private set
    /** true when the trial has run out and a license is required */
    var paywall by mutableStateOf(false); private set
    /** two candidate posters to choose between (when in two-option mode) */
    var candidates by mutableStateOf<List<ImageBitmap>>(emptyList()); private set
    /**
     * Kept in the same order as candidates, so the index tapped in the UI picks the matching
     * generated files in chooseCandidate.
     */
    private var candidateGens: List<PosterPipeline.Generated> = emptyList()

    /** carousel slides generated but not yet posted */
    var carouselPreviews by mutableStateOf<List<ImageBitmap>>(emptyList()); private set
    /**
     * Holds the slides from the last generateCarousel for postCarousel; it is emptied only when a
     * new carousel generation starts.
     */
    private var carouselGens: List<PosterPipeline.Generated> = emptyList()

    fun upcoming(limit: Int = 30): List<OccasionPicker.Upcoming> =
        OccasionPicker.getUpcoming(repo.calendar, limit = limit)

    /**
     * With an entry, the occasion comes from pickFor on that entry and optional date; without one,
     * pickAuto chooses it. In two-candidate mode the result either goes to the candidate list or
     * is shown directly.
     */
    fun generate(entry: CalendarEntry? = null, date: LocalDate? = null) {
        if (busy) return
        viewModelScope.launch {
            busy = true
            // Clears the previous pair up front so that an old candidate cannot be chosen while a
            // new generation is running.
            statusLine = "Generating…"; candidates = emptyList(); candidateGens = emptyList()
            try {
                val picked = if (entry != null) OccasionPicker.pickFor(entry, date)
                             else pipeline.pickAuto()
                if (picked == null) {
                    statusLine = "Nothing scheduled today and no wellness tips."
                    return@launch
                }
                lastTitle = picked.title
                // Stored before any image is generated, so regenerate and generateCarousel can
                // reuse this occasion even if generation then throws.
                lastPicked = picked
                if (settings.twoCandidates) {
                    statusLine = "Generating two options…"
                    val gens = pipeline.generateTwo(picked)
                    // If fewer than two results come back, one result is shown as a normal single
                    // poster, and none gives a failure message.
                    if (gens.size < 2) {
                        gens.firstOrNull()?.let { showGenerated(it) } ?: run { statusLine = "Generation failed." }
                    } else {
                        candidateGens = gens
                        // Decodes on the IO dispatcher; map keeps the order of gens, so
                        // candidates[i] matches candidateGens[i].
                        candidates = withContext(Dispatchers.IO) {
                            gens.map { BitmapFactory.decodeFile(it.imageFile.absolutePath).asImageBitmap() }
                        }
                        // Clearing preview lets the UI show the two options instead of an older
                        // single poster; the caption is taken from the first result.
                        preview = null
                        caption = gens.first().caption
                        statusLine = "Two options ready — tap the one you prefer."
                    }
                } else {
                    val gen = pipeline.generate(picked)
                    showGenerated(gen)
                }
            } catch (e: TrialExpiredException) {
                paywall = true
                statusLine = e.message ?: "Free trial used."
            } catch (e: GenerationCapException) {
                statusLine = e.message ?: "Generation limit reached."
            } catch (e: Exception) {
                statusLine = "Error: ${e.message}"
            } finally {
                busy = false
            }
        }
    }

    /** user picked one of the two candidate posters */
    fun chooseCandidate(index: Int) {
        // An index outside the list is ignored. Otherwise the files of every other candidate are
        // deleted, with failures swallowed, and the chosen one is shown.
        val gens = candidateGens
        if (index in gens.indices) {
            gens.forEachIndexed { i, g ->
                if (i != index) runCatching { g.imageFile.delete(); g.captionFile.delete() }
            }
            // Decodes the image on the calling thread rather than on IO, and always shows the
            // plain "Ready to post" status.
            showGeneratedSync(gens[index])
            // Clears both lists so that a second tap cannot select from a pair whose other files
            // are already deleted.
            candidates = emptyList(); candidateGens = emptyList()
        }
    }

    /* keep the last-generated result so the user can post/manage it */
    private var lastGenerated: PosterPipeline.Generated? = null
    /**
     * Shared by generate, regenerate and generateCarousel; it is set on each successful pick and
     * never cleared.
     */
    private var lastPicked: PickedOccasion? = null

    /** regenerate the same occasion, applying the given modifier */
    fun regenerate(modifier: String) {
        // The missing-occasion message is set before the busy check, so it appears even while
        // another operation runs.
        val picked = lastPicked ?: run { statusLine = "Generate a poster first."; return }
        if (busy) return
        viewModelScope.launch {
            busy = true
            statusLine = "Regenerating ($modifier)…"; candidates = emptyList(); candidateGens = emptyList()
            try {
                // Generates the same occasion again, passing the modifier text as the style hint.
                val gen = pipeline.generate(picked, styleHint = modifier)
                showGenerated(gen)
            } catch (e: TrialExpiredException) {
                paywall = true; statusLine = e.message ?: "Free trial used."
            } catch (e: GenerationCapException) {
                statusLine = e.message ?: "Generation limit reached."
            } catch (e: Exception) {
                statusLine = "Error: ${e.message}"
            } finally { busy = false }
        }
    }

    /**
     * Records lastGenerated before decoding the image, so postLast can use the result even if the
     * decode fails. The status text reports whether a cached fallback background was used.
     */
    private suspend fun showGenerated(gen: PosterPipeline.Generated) {
        lastGenerated = gen
        caption = gen.caption
        preview = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(gen.imageFile.absolutePath).asImageBitmap()
        }
        statusLine = if (gen.usedFallback)
            "Ready (used a cached background — generation was unreachable): ${gen.picked.title}"
        else "Ready to post: ${gen.picked.title}"
    }

    private fun showGeneratedSync(gen: PosterPipeline.Generated) {
        lastGenerated = gen
        caption = gen.caption
        preview = BitmapFactory.decodeFile(gen.imageFile.absolutePath).asImageBitmap()
        statusLine = "Ready to post: ${gen.picked.title}"
    }

    /* ---------- carousel for the last/selected occasion ---------- */
    fun generateCarousel() {
        if (busy) return
        viewModelScope.launch {
            busy = true
            statusLine = "Generating 3 carousel slides…"; carouselPreviews = emptyList(); carouselGens = emptyList()
            try {
                // Reuses the last occasion if there is one; otherwise picks one automatically and
                // keeps it for later calls.
                val picked = lastPicked ?: pipeline.pickAuto()
                if (picked == null) { statusLine = "Nothing scheduled today."; return@launch }
                lastPicked = picked
                val gens = pipeline.generateCarousel(picked)
                carouselGens = gens
                carouselPreviews = withContext(Dispatchers.IO) {
                    gens.map { BitmapFactory.decodeFile(it.imageFile.absolutePath).asImageBitmap() }
                }
                // If generateCarousel returns an empty list, first() throws and the generic Error
                // branch reports it.
                caption = gens.first().caption
                statusLine = "Carousel ready (${gens.size} slides) — tap Post carousel."
            } catch (e: TrialExpiredException) {
                paywall = true; statusLine = e.message ?: "Free trial used."
            } catch (e: GenerationCapException) {
                statusLine = e.message ?: "Generation limit reached."
            } catch (e: Exception) {
                statusLine = "Error: ${e.message}"
            } finally { busy = false }
        }
    }

    fun postCarousel() {
        // When slides exist but another operation is running, this returns silently; with no
        // slides it sets the hint message even while busy.
        if (busy || carouselGens.isEmpty()) { if (carouselGens.isEmpty()) statusLine = "Generate a carousel first."; return }
        viewModelScope.launch {
            busy = true
            statusLine = "Posting carousel…"
            try {
                // The id returned by the pipeline is put into the post link shown in the status
                // line.
                val id = pipeline.postCarousel(carouselGens)
                statusLine = "Carousel posted (https://www.facebook.com/$id)"
            } catch (e: Exception) {
                statusLine = "Carousel failed: ${e.message}"
            } finally { busy = false }
        }
    }

    /** Carried-over draft, if any: Triple(date, title, imagePath) */
    fun pendingDraft(): Triple<String, String, String>? =
        if (settings.pendingDate.isNotBlank() && settings.pendingImage.isNotBlank() &&
            File(settings.pendingImage).exists())
            /**
             * A draft is returned only if the date and image path are non-blank and the image file
             * still exists; the title may be blank.
             */
            Triple(settings.pendingDate, settings.pendingTitle, settings.pendingImage) else null

    /**
     * Incremented by discardPending, so composables that read it recompose and can call
     * pendingDraft again after the settings change.
     */
    var pendingVersion by mutableStateOf(0); private set
    fun discardPending() {
        settings.clearPending(); pendingVersion++
        statusLine = "Draft discarded — tomorrow's run will generate a fresh poster."
    }

    fun remainingFree() = settings.remainingFree()
    fun generationCount() = settings.usageCount
    fun generationsToday() = settings.generationsToday()
    fun generationsThisMonth() = settings.generationsThisMonth()
    fun credits() = settings.credits
    /**
     * A getter, so the subscription is checked again on every read.
     */
    val subscribed: Boolean get() = settings.isSubscribed()
    fun subscriptionStatus(): String {
        if (!settings.isSubscribed()) return ""
        val d = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
            .format(Date(settings.subscriptionExpiry))
        // A blank plan name is shown as "Subscribed".
        val plan = settings.subscriptionPlan.ifBlank { "Subscribed" }
        // Integer division truncates: 2.5 days left (216,000,000 ms) shows as 2, and an expiry in
        // the past is clamped to 0.
        val days = ((settings.subscriptionExpiry - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0)
        return "$plan · valid up to $d · ${if (days == 1L) "1 day left" else "$days days left"}"
    }

    /** Activate a plan code. */
    fun unlock(code: String) {
        if (busy) return
        viewModelScope.launch {
            busy = true; statusLine = "Verifying license…"
            try {
                // Runs the activation on IO; a null plan means the code was rejected.
                val plan = withContext(Dispatchers.IO) { license.activate(code) }
                // Paywall is cleared only when a plan comes back; rejected codes and exceptions
                // leave it unchanged.
                if (plan != null) { paywall = false; statusLine = "$plan activated. Thank you for subscribing!" }
                else statusLine = "Invalid or inactive code."
            } catch (e: Exception) {
                statusLine = "License check failed: ${e.message}"
            } finally { busy = false }
        }
    }

    fun postLast() {
        val gen = lastGenerated ?: run { statusLine = "Generate a poster first."; return }
        if (busy) return
        viewModelScope.launch {
            busy = true
            statusLine = "Posting…"
            try {
                // Each line returned by post is shown on its own line of the status.
                statusLine = pipeline.post(gen).joinToString("\n")
            } catch (e: Exception) {
                statusLine = "Error: ${e.message}"
            } finally { busy = false }
        }
    }

    /**
     * Null until a generated poster has been shown through showGenerated or showGeneratedSync.
     */
    fun lastImageFile(): File? = lastGenerated?.imageFile

    /** Re-check the license in the background at launch. */
    init { viewModelScope.launch { withContext(Dispatchers.IO) { runCatching { license.revalidate() } } } }
}
