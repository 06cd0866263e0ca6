/*
 * Builds branded health-occasion posters and publishes them to Facebook and Instagram pages.
 * generate() gates each run on trial status, daily and monthly caps and credits. It then requests
 * an AI background, rejecting it through an image QA check or falling back to a cached one,
 * composes the branded overlay and writes a PNG with a matching caption .txt. post() sends a
 * Generated result to the main page settings and to every saved account, collecting one message
 * per step instead of throwing. runAuto() and prepareTomorrow() share the pending-draft fields in
 * Settings, so a draft prepared in the evening is used by the next day's automated run.
 */
package com.cyvivan.poster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.cyvivan.poster.data.AccountsStore
import com.cyvivan.poster.data.BrandingStore
import com.cyvivan.poster.data.CalendarStore
import com.cyvivan.poster.data.ConfigRepository
import com.cyvivan.poster.data.EngagementHistory
import com.cyvivan.poster.data.Heartbeat
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.PickedOccasion
import com.cyvivan.poster.data.PostType
import com.cyvivan.poster.data.PromptConfig
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.gen.BackgroundLibrary
import com.cyvivan.poster.gen.CaptionAI
import com.cyvivan.poster.gen.CaptionWriter
import com.cyvivan.poster.gen.GeminiImageClient
import com.cyvivan.poster.gen.ImageQA
import com.cyvivan.poster.gen.PosterComposer
import com.cyvivan.poster.gen.PromptBuilder
import com.cyvivan.poster.gen.ReelRenderer
import com.cyvivan.poster.gen.StylePresets
import com.cyvivan.poster.post.FacebookPoster
import com.cyvivan.poster.post.InstagramPoster
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orchestrates: pick occasion -> generate image -> compose branded poster ->
 * write caption .txt -> (optionally) post + share.
 */
class PosterPipeline(private val context: Context) {

    private val repo = ConfigRepository(context)
    val settings = Settings(context)
    val brand = BrandingStore(context)
    private val calendar = CalendarStore(context)
    private val accountsStore = AccountsStore(context)

    /**
     * The directory is created on every call, so callers never have to check that it exists first.
     */
    private fun postersDir(): File =
        File(context.filesDir, "posters").apply { mkdirs() }

    /** A short, client-friendly call-to-action that matches the occasion. */
    private fun makeCta(title: String): String {
        // Matching is by substring on the lowercased title, and the first matching branch wins.
        // For example, "Blood Donation Camp" contains "camp", so it gets the screening CTA rather
        // than the donation one.
        val t = title.lowercase()
        return when {
            listOf("screen", "test", "checkup", "check-up", "camp", "scan").any { it in t } ->
                "Book your screening today"
            listOf("vaccin", "immun").any { it in t } -> "Get vaccinated - call us"
            listOf("donate", "donor", "donation").any { it in t } -> "Donate today - call us"
            else -> "Book an appointment today"
        }
    }

    /**
     * Result of one generation: the PNG, its caption sidecar and the caption text. usedFallback is
     * true only when the cached background replaced a fresh image.
     */
    data class Generated(
        val imageFile: File,
        val captionFile: File,
        val caption: String,
        val picked: PickedOccasion,
        val usedFallback: Boolean = false,
    )

    /**
     * May return null when there is neither a calendar occasion nor a wellness tip; runAuto treats
     * that as nothing to post.
     */
    fun pickAuto(): PickedOccasion? = OccasionPicker.pickAuto(calendar.entries(), repo.wellnessTips)

    /**
     * Generate a poster for [picked].
     */
    suspend fun generate(
        picked: PickedOccasion,
        postType: PostType = PostType.STORY,
        styleHint: String? = null,
    ): Generated = withContext(Dispatchers.IO) {
        // Outside the trial, or once the trial's caps are hit, each generation needs a credit.
        val capReached = settings.dailyCapReached() || settings.monthlyCapReached()
        /**
         * A credit is consumed before any image work starts, while the usage counters are only
         * advanced at the end by incrementUsage.
         */
        if (!settings.trialActive() || capReached) {
            if (settings.credits <= 0) {
                // When both the trial has ended and credits are exhausted, the trial-expired error
                // takes precedence over the cap message.
                if (!settings.trialActive()) throw TrialExpiredException()
                throw GenerationCapException(
                    "Limit reached (10/day, 100/month). Buy a top-up in Settings to add generations."
                )
            }
            settings.consumeCredit()
        }

        val hospital = brand.hospitalConfig()
        val library = BackgroundLibrary(context)
        /**
         * The style anchor is loaded only when the setting is on, and hasReference below must
         * mirror whether it was found.
         */
        val anchor = if (settings.useStyleAnchor) library.load(picked.campaign, postType) else null
        val tplCfg = PromptConfig.overrides(settings)
        val prompt = PromptBuilder.build(
            subject = picked.subject,
            postType = postType,
            campaign = picked.campaign,
            campaignFlavors = repo.campaignFlavors,
            brandName = hospital.hospitalName,
            slogan = picked.slogan,
            primaryColor = hospital.primaryColor,
            accentColor = hospital.accentColor,
            styleMode = settings.styleMode,
            stylePreset = StylePresets.pick(settings),
            styleHint = styleHint,
            promptExtra = picked.promptExtra,
            hasReference = anchor != null,
            overrides = tplCfg,
        )

        // AI background with QA gate (retry once with a stricter directive).
        val client = GeminiImageClient(settings.geminiApiKey, Heartbeat.deviceId(context))
        /**
         * runCatching turns any client exception into null, so network or API failures fall
         * through to the cached-background path instead of aborting.
         */
        var img = runCatching {
            client.generate(prompt, postType.aspect, settings.imageModel, settings.imageSize, anchor)
        }.getOrNull()
        /**
         * decodeByteArray returns null for bytes that aren't a valid image, which is then handled
         * the same way as a failed request.
         */
        var bmp = img?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bmp != null) {
            val qa = ImageQA.check(bmp)
            // Only one retry is made. The retry image replaces the first only if it decodes, and
            // it isn't checked by QA again. If it fails, the rejected first image is still used.
            if (!qa.ok) {
                settings.appendLog("QA retry (${picked.title}): ${qa.reason}")
                val stricter = prompt +
                    " IMPORTANT: the previous attempt was rejected because ${qa.reason}. Fix this."
                val retryImg = runCatching {
                    client.generate(stricter, postType.aspect, settings.imageModel,
                        settings.imageSize, anchor)
                }.getOrNull()
                val retryBmp = retryImg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (retryBmp != null) {
                    // img is kept in step with bmp so that the cache refresh below stores the
                    // bytes that were actually composed.
                    img = retryImg
                    bmp = retryBmp
                }
            }
        }
        var usedFallback = false
        /**
         * bmp is null only when the first request failed or didn't decode, because a failed retry
         * never clears it.
         */
        if (bmp == null) {
            // Fallback: last-known-good cached background for this campaign.
            val fb = library.loadFallback(picked.campaign, postType)
                ?: throw RuntimeException("Image generation failed and no cached background is available yet. Check your connection and try again.")
            bmp = BitmapFactory.decodeByteArray(fb, 0, fb.size)
                ?: throw RuntimeException("Cached background could not be decoded.")
            settings.appendLog("Fallback background used for ${picked.title} (generation unreachable).")
            usedFallback = true
        } else {
            // The cache is refreshed only with freshly generated bytes, never with the fallback it
            // was just read from.
            img?.let { library.save(picked.campaign, postType, it) }  // refresh the cache
        }

        /**
         * Gives an English abbreviated weekday, two-digit day, abbreviated month and four-digit
         * year, or an empty string when the occasion has no date.
         */
        val dateStr = picked.date?.format(DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.ENGLISH)) ?: ""
        val bgBitmap: Bitmap = bmp ?: throw RuntimeException("No background image available.")
        val finalPoster = PosterComposer(context, brand.customLogoFile()).compose(
            bgBitmap,
            hospital,
            PosterComposer.Overlay(
                headline = picked.title,
                slogan = picked.slogan,
                dateText = dateStr,
                doctor = brand.doctor(),
                campaign = picked.campaign,
                cta = makeCta(picked.title),
            ),
        )

        // Save poster + caption sidecar.
        val stamp = LocalDateTime.now(OccasionPicker.IST)
            .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"))
        /**
         * Non-alphanumeric characters become underscores, the result is cut to 40 chars and edge
         * underscores are trimmed. For example, "Heart Health!" becomes "Heart_Health_" and then
         * "Heart_Health".
         */
        val safe = picked.subject.map { c -> if (c.isLetterOrDigit()) c else '_' }
            .joinToString("").take(40).trim('_')
        /**
         * The millisecond timestamp keeps names distinct when generate runs back to back, as in
         * generateTwo and generateCarousel.
         */
        val out = File(postersDir(), "fb_${postType.name.lowercase()}_${safe}_$stamp.png")
        FileOutputStream(out).use { finalPoster.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Caption: AI-generated (falls back to the composed template, with a log entry).
        val caption = if (settings.aiCaptions) {
            // Any failure of the AI caption is logged with its message cut to 80 chars, and the
            // template caption is used instead.
            runCatching {
                CaptionAI(settings.geminiApiKey, Heartbeat.deviceId(context),
                    settings.captionLanguage).write(picked, hospital)
            }.getOrElse { e ->
                settings.appendLog("AI caption failed (${e.message?.take(80)}) — used template.")
                CaptionWriter.generate(picked, hospital)
            }
        } else {
            CaptionWriter.generate(picked, hospital)
        }
        /**
         * The sidecar shares the PNG's base name, and consumePendingForToday later reads the
         * caption back from it.
         */
        val captionFile = File(out.parentFile, out.nameWithoutExtension + ".txt")
        captionFile.writeText(caption)

        /**
         * Reached only when every earlier step succeeded, so a run that throws leaves the usage
         * counters unchanged, although its credit is already spent.
         */
        settings.incrementUsage()
        Generated(out, captionFile, caption, picked, usedFallback)
    }

    /** Outcome of an automated run: the poster (if any), log messages and overall success. */
    data class RunResult(val generated: Generated?, val messages: List<String>, val ok: Boolean)

    /**
     * A/B generation: two variants with deliberately different framing for one
     * occasion. Each counts against the generation quota; the trial gate is
     * checked per variant.
     */
    suspend fun generateTwo(
        picked: PickedOccasion,
        postType: PostType = PostType.STORY,
    ): List<Generated> {
        /**
         * A failure of the first variant propagates to the caller. A failure of the second is
         * swallowed, so the list holds one or two results.
         */
        val a = generate(picked, postType)
        val b = runCatching {
            generate(picked, postType, styleHint = "a clearly different scene, framing and mood than the usual")
        }.getOrNull()
        return listOfNotNull(a, b)
    }

    /**
     * Publish to the main posting config, plus every saved account
     * (each gets its own upload).
     */
    suspend fun post(gen: Generated): List<String> = withContext(Dispatchers.IO) {
        val msgs = mutableListOf<String>()
        val hospital = brand.hospitalConfig()

        // Main posting config.
        val mainPostId = postTarget(
            label = "Main",
            fbEnabled = settings.postToFacebook,
            igEnabled = settings.postToInstagram,
            pageId = settings.fbPageId,
            pageToken = settings.fbPageToken,
            igUserId = settings.igUserId,
            gen = gen, msgs = msgs,
            firstComment = if (settings.firstComment) CaptionWriter.firstComment(hospital) else null,
        )
        // Only a Facebook post id from the main target is recorded in engagement history, stamped
        // with the IST date and hour. Saved accounts are not recorded.
        if (mainPostId != null) {
            val now = ZonedDateTime.now(OccasionPicker.IST)
            EngagementHistory(context).recordPosted(
                date = now.toLocalDate().toString(),
                hour = now.hour,
                title = gen.picked.title,
                imagePath = gen.imageFile.absolutePath,
                postId = mainPostId,
            )
        }
        // Reel variant of the main post (Facebook video), if enabled.
        if (settings.postReel && settings.postToFacebook &&
            settings.fbPageId.isNotBlank() && settings.fbPageToken.isNotBlank()
        ) {
            // The reel is rendered from the saved PNG into an .mp4 beside it. Any error becomes a
            // FAILED message rather than stopping the remaining accounts.
            try {
                val bmp = BitmapFactory.decodeFile(gen.imageFile.absolutePath)
                    ?: throw RuntimeException("poster image unreadable")
                val mp4 = File(gen.imageFile.parentFile,
                    gen.imageFile.nameWithoutExtension + ".mp4")
                ReelRenderer.render(bmp, mp4)
                val vid = FacebookPoster(
                    settings.fbPageId, settings.fbPageToken,
                ).uploadVideo(mp4, gen.caption)
                msgs.add("Main → Facebook video: posted (id $vid)")
            } catch (e: Exception) {
                msgs.add("Main → Facebook video: FAILED — ${e.message}")
            }
        }
        // Additional saved accounts.
        accountsStore.accounts().forEach { acc ->
            postTarget(
                label = acc.label.ifBlank { acc.pageId },
                fbEnabled = true,
                igEnabled = acc.igUserId.isNotBlank(),
                pageId = acc.pageId,
                pageToken = acc.pageToken,
                igUserId = acc.igUserId,
                gen = gen, msgs = msgs,
                firstComment = if (settings.firstComment) CaptionWriter.firstComment(hospital) else null,
            )
        }

        // Only a reminder message is added here; no sharing happens in this method.
        if (settings.shareToWhatsApp) {
            // WhatsApp sharing is done by the user from the notification.
            msgs.add("WhatsApp: tap the notification to share to your Status.")
        }
        msgs
    }

    /** Post one target (a config or a saved account); returns the Facebook post id or null. */
    private fun postTarget(
        label: String,
        fbEnabled: Boolean,
        igEnabled: Boolean,
        pageId: String,
        pageToken: String,
        igUserId: String,
        gen: Generated,
        msgs: MutableList<String>,
        firstComment: String? = null,
    ): String? {
        // A target with both networks disabled is skipped silently. Missing page credentials
        // produce a FAILED message instead.
        if (!fbEnabled && !igEnabled) return null
        if (pageId.isBlank() || pageToken.isBlank()) {
            msgs.add("$label: FAILED — page id / token not set.")
            return null
        }
        val poster = FacebookPoster(pageId, pageToken)
        var publicUrl: String? = null
        var postId: String? = null
        // The Facebook upload and Instagram publish have separate try blocks, so a Facebook
        // failure still lets Instagram run.
        if (fbEnabled) try {
            // If the uploaded post can't be read back, re-upload once.
            var up = poster.uploadPhoto(gen.imageFile, gen.caption, aiTrack = true)
            // If the uploaded post can't be found by postExists, the photo is uploaded once more
            // and the second result is used whether or not it verifies.
            up.postId?.let { id ->
                if (!poster.postExists(id)) {
                    settings.appendLog("$label: post $id not found after upload — retrying once.")
                    up = poster.uploadPhoto(gen.imageFile, gen.caption, aiTrack = true)
                }
            }
            val uploaded = up
            postId = uploaded.postId
            // The public URL derived from the Facebook photo is reused by Instagram below.
            publicUrl = uploaded.photoId?.let { poster.publicImageUrl(it) }
            msgs.add("$label → Facebook: posted (${uploaded.permalink ?: uploaded.postId ?: "ok"})")
            if (firstComment != null && uploaded.postId != null) {
                if (poster.comment(uploaded.postId, firstComment)) {
                    msgs.add("$label → Facebook: first comment added.")
                }
            }
        } catch (e: Exception) {
            msgs.add("$label → Facebook: FAILED — ${e.message}")
        }
        // Instagram needs both the flag and a non-blank user id. It publishes with the page token,
        // not a separate credential.
        if (igEnabled && igUserId.isNotBlank()) {
            try {
                // Reuse the Facebook run's image URL when available (saves an upload).
                if (publicUrl == null) {
                    // Without a URL from the Facebook step, because it was disabled or failed, a
                    // second uploadPhoto call is made only to get a public image URL.
                    publicUrl = poster.uploadPhoto(gen.imageFile, gen.caption, aiTrack = false)
                        .photoId?.let { poster.publicImageUrl(it) }
                }
                val url = publicUrl
                if (url == null) {
                    msgs.add("$label → Instagram: FAILED — could not obtain a public image URL.")
                } else {
                    val mediaId = InstagramPoster(igUserId, pageToken).publish(url, gen.caption)
                    msgs.add("$label → Instagram: posted (media $mediaId)")
                }
            } catch (e: Exception) {
                msgs.add("$label → Instagram: FAILED — ${e.message}")
            }
        }
        // Returns the Facebook post id only. It is null when Facebook was off or failed, even if
        // Instagram succeeded.
        return postId
    }

    /**
     * Full automated run: only on posting days; uses the evening-prepared draft
     * for today when there is one, otherwise generates a fresh poster.
     */
    suspend fun runAuto(): RunResult {
        val logTime = LocalDateTime.now(OccasionPicker.IST).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        val today = OccasionPicker.todayIst().dayOfWeek
        // A non-posting day counts as a successful run (ok = true), so it isn't reported as a
        // failure.
        if (!settings.isPostDay(today)) {
            val msg = "[$logTime] Skipped — $today is not a scheduled posting day."
            settings.appendLog(msg)
            return RunResult(null, listOf(msg), true)
        }

        val picked = pickAuto()
            ?: return RunResult(null,
                listOf("[$logTime] Nothing to post today (no occasion, no tips)."), true).also {
                settings.appendLog(it.messages.first())
            }

        return try {
            // A pending draft for today takes precedence over the picked occasion, which is then
            // used only in the error message.
            val gen = consumePendingForToday() ?: generate(picked)
            val msgs = post(gen)
            settings.appendLog("[$logTime] ${gen.picked.title} → ${msgs.joinToString("; ")}")
            // Success is judged by text: every failure message built in post and postTarget
            // contains "FAILED".
            val ok = msgs.none { it.contains("FAILED") }
            Heartbeat.send(context, ok, "${gen.picked.title}: ${msgs.firstOrNull() ?: "posted"}")
            RunResult(gen, listOf("Generated: ${gen.picked.title}") + msgs, ok)
        } catch (e: Exception) {
            val msg = "[$logTime] ${picked.title} → ERROR: ${e.message}"
            settings.appendLog(msg)
            // Any exception from generate or post is reported to the heartbeat as a failure and
            // returned, not rethrown.
            Heartbeat.send(context, false, e.message ?: "error")
            RunResult(null, listOf(msg), false)
        }
    }

    /** If tonight's prep exists for today, use it (skip generation). */
    private fun consumePendingForToday(): Generated? {
        val today = OccasionPicker.todayIst().toString()
        // The date is compared as an ISO string, the same form prepareTomorrow stores with
        // toString().
        if (settings.pendingDate != today) return null
        val img = File(settings.pendingImage)
        val cap = File(settings.pendingCaption)
        // Pending state is cleared both when the files are missing and when they are used, so a
        // draft is consumed at most once.
        if (!img.exists() || !cap.exists()) { settings.clearPending(); return null }
        val title = settings.pendingTitle.ifBlank { "Today's poster" }
        settings.clearPending()
        settings.appendLog("Using the evening-prepared draft for $today ($title).")
        // The occasion is rebuilt with the stored title in its first two fields and no slogan.
        // usedFallback takes its default of false.
        return Generated(img, cap, cap.readText(),
            PickedOccasion(title, title, null, OccasionPicker.todayIst()))
    }

    /** Evening prep: build tomorrow's poster ahead of time. */
    suspend fun prepareTomorrow(): Generated? {
        val tomorrow = OccasionPicker.todayIst().plusDays(1)
        // Nothing is prepared when tomorrow isn't a posting day or has no occasion, and existing
        // pending fields are then left as they are.
        if (!settings.isPostDay(tomorrow.dayOfWeek)) return null
        val picked = OccasionPicker.pickAuto(calendar.entries(), repo.wellnessTips, tomorrow)
            ?: return null
        // This goes through the normal generate gate, so preparing a draft consumes a credit just
        // like a live run.
        val gen = generate(picked)
        // The pending fields are written only after generation succeeds, overwriting any earlier
        // draft.
        settings.pendingDate = tomorrow.toString()
        settings.pendingImage = gen.imageFile.absolutePath
        settings.pendingCaption = gen.captionFile.absolutePath
        settings.pendingTitle = picked.title
        return gen
    }

    /**
     * Three-slide carousel for one occasion: a 3-part visual story sharing the
     * same subject (hook → body → close), each slide framed for sequential
     * viewing. Generation cost scales with slide count (quota consumed per slide).
     */
    suspend fun generateCarousel(picked: PickedOccasion): List<Generated> {
        val directives = listOf(
            "slide 1 of 3, the hook: a bold attention-grabbing visual that creates curiosity",
            "slide 2 of 3, the body: a supporting visual continuing the same story",
            "slide 3 of 3, the close: a calm reassuring visual with generous empty space at the bottom",
        )
        // Each slide is a separate generate call with the FEED type. A failure on any slide aborts
        // the rest, but earlier slides keep their files and spent credits.
        return directives.map { hint -> generate(picked, PostType.FEED, styleHint = hint) }
    }

    /**
     * Post generated carousel slides to the MAIN Facebook page as one carousel.
     * Returns the carousel post id (or throws with a clear reason).
     */
    suspend fun postCarousel(slides: List<Generated>): String = withContext(Dispatchers.IO) {
        require(slides.isNotEmpty()) { "Generate a carousel first." }
        val poster = FacebookPoster(settings.fbPageId, settings.fbPageToken)
        // Slides are uploaded without captions. Only the first slide's caption is used for the
        // carousel post.
        val photoIds = slides.map { g ->
            poster.uploadPhoto(g.imageFile, "", aiTrack = false).photoId
                ?: throw RuntimeException("Slide upload returned no photo id.")
        }
        val postId = poster.postCarousel(photoIds, slides.first().caption)
        // The result of the first comment is ignored, so a failed comment doesn't affect the
        // returned post id.
        if (settings.firstComment) {
            poster.comment(postId, CaptionWriter.firstComment(brand.hospitalConfig()))
        }
        postId
    }
}
