/*
 * Assembles one text prompt for an image generator from a topic, a post type and optional brand,
 * campaign and style inputs. build picks a style description and a framing pair from the maps
 * below. It then appends sentences to a list in a fixed order and joins them with spaces. BRAND
 * and STYLE_MODES hold default wording that the overrides map can replace key by key. The no-text
 * directive is placed both first and last, and any optional input that is null or blank adds
 * nothing.
 */
package com.cyvivan.poster.gen

import com.cyvivan.poster.data.PostType

/** Brand defaults for the generated image. Every key can be overridden through `overrides` in [build]. */
object PromptBuilder {
    /**
     * Keys read through t() in build are tone, people, layout and informative; an override under
     * the same key replaces the default wording.
     */
    private val BRAND = mapOf(
        "tone" to "warm, professional, trustworthy, premium",
        "people" to "diverse Indian patients of all ages and Indian doctors in clean clinical attire, natural Indian skin tones, authentic candid expressions, no generic Western stock imagery, no cheesy fake smiles",
        "layout" to "leave a clean empty top band (~12 percent of image height) and a clean empty bottom band (~15 percent) for post-production overlays - place the photographic subject in the middle 70 percent of the frame",
        "quality" to "magazine-quality, photo-realistic, sharp focus, soft natural lighting, shallow depth of field, tasteful composition",
        "informative" to (
            "the image must visually communicate the day/topic at a glance even to someone scrolling fast - " +
            "include relevant anatomical illustrations (heart, lungs, kidney, liver, brain, joints, etc.), " +
            "medical equipment in soft focus (stethoscope, BP cuff, glucometer, MRI, syringe), or " +
            "lifestyle cues (healthy food, exercise, family support, prevention motifs) that immediately tell the " +
            "viewer what the day is about. Show the cause, the warning sign, the prevention, or the care - " +
            "whatever conveys the message most clearly through pure imagery, never through written words"
        ),
    )

    // Style modes the user picks from in the app. "photo" is the default and the only one
    // that shows people; the others are styled illustrations / abstract art / minimal designs.
    val STYLE_MODES = mapOf(
        "photo" to "magazine-quality, photo-realistic, sharp focus, soft natural lighting, shallow depth of field, tasteful composition",
        "illustration" to "clean modern flat vector illustration with smooth shapes, friendly rounded characters, subtle grain texture, harmonious limited palette - absolutely no photographic elements",
        "3d" to "soft 3D rendered scene with smooth clay-like materials, gentle studio lighting, rounded friendly forms, pastel-tinted surfaces",
        "watercolor" to "delicate watercolor and fine-ink illustration, soft colour washes, organic edges, plenty of white breathing space",
        "minimal" to "ultra-minimalist composition - one bold symbolic focal element, large calm negative space, flat colour fields, geometric balance",
    )
    /**
     * linkedMapOf keeps insertion order, so anything iterating these labels sees them in the order
     * written. Its keys match STYLE_MODES, which build looks up by the same strings.
     */
    val STYLE_MODE_LABELS = linkedMapOf(
        "photo" to "Photo",
        "illustration" to "Illustration",
        "3d" to "3D render",
        "watercolor" to "Watercolor",
        "minimal" to "Minimal",
    )

    /** Describes a palette built around the given primary and accent brand colours. */
    private fun brandPalette(primary: String, accent: String): String =
        "a clean, professional palette built around the brand's theme colours - " +
        "primary ${primary} with an ${accent} accent - on a bright, uncluttered light background " +
        "with soft complementary neutrals; let these brand colours subtly tint the lighting, " +
        "wardrobe, props and accents so the image feels unmistakably part of this brand, without " +
        "ever printing the colour codes or any text"

    // Per-post-type framing: (what the image is for, composition detail).
    private val FRAMING = mapOf(
        PostType.FEED to (
            "a single eye-catching square feed post that stops the scroll" to
            "centered square composition optimized for Facebook feed at 1080x1080"
        ),
        PostType.STORY to (
            "a vertical story / reel cover that reads instantly on a phone" to
            "vertical full-bleed composition for Facebook/Instagram Story or Reel cover, focal subject in the upper-middle third (away from the bottom tap zone)"
        ),
        PostType.COVER to (
            "a Facebook page cover photo" to
            "wide landscape banner composition; keep the focal subject off-center-right so the left third stays clean for Facebook's profile-picture overlap"
        ),
        PostType.EVENT to (
            "a Facebook event cover image" to
            "landscape event-poster composition with strong central focal subject and clear empty top-left area for event title, date, and venue overlay"
        ),
    )

    /**
     * Builds the zero-text instruction that build places at both ends of the prompt.
     */
    private fun noTextDirective(brandName: String): String {
        // A blank or whitespace-only brandName gets the generic sentence, so the prompt never
        // quotes an empty name.
        val brandLine = if (brandName.isNotBlank()) {
            "Do NOT render '${brandName}' or any other brand name. "
        } else {
            "Do NOT render any brand or company name. "
        }
        return (
            "CRITICAL RULE - the generated image MUST contain ZERO TEXT of any kind: " +
            "no letters, no words, no numbers, no headlines, no titles, no subtitles, " +
            "no captions, no brand names, no doctor names, no phone numbers, no website URLs, " +
            "no addresses, no logos, no badges, no watermarks, no signage with readable words, " +
            "no fake brand marks. " + brandLine +
            "Do NOT invent phone numbers or websites. " +
            "The top and bottom strips of the image must be visually empty (plain background " +
            "or soft photography). All text and branding will be added afterward by a separate " +
            "post-production overlay system - your job is to produce ONLY a clean photographic background."
        )
    }

    /**
     * Returns one space-joined prompt in this order: no-text rule, purpose, topic, framing detail,
     * then the optional campaign, extra direction, slogan, brand block, preset, hint and reference
     * sentences, then the no-text rule again. The local t(k) prefers overrides[k] and otherwise
     * uses BRAND. BRAND.getValue throws NoSuchElementException for a missing key, but t is only
     * called with the four BRAND keys.
     */
    fun build(
        subject: String,
        postType: PostType,
        campaign: String?,
        campaignFlavors: Map<String, String>,
        brandName: String = "",
        slogan: String = "",
        primaryColor: String = "#00897B",
        accentColor: String = "#FFB300",
        useBrand: Boolean = true,
        styleMode: String = "photo",
        stylePreset: String? = null,
        styleHint: String? = null,
        promptExtra: String? = null,
        hasReference: Boolean = false,
        overrides: Map<String, String> = emptyMap(),
    ): String {
        // The user-chosen style mode (photo / illustration / 3D / watercolor / minimal) replaces
        // the default photographic style.
        fun t(k: String) = overrides[k] ?: BRAND.getValue(k)
        // Lookup falls through three levels: an override keyed "style:<mode>", then the built-in
        // mode text, then the photo text. An unknown mode such as "sketch" therefore gets the
        // photo wording. Because it is not equal to "photo", it still gets no people line and no
        // preset.
        val style = overrides["style:$styleMode"] ?: STYLE_MODES[styleMode] ?: STYLE_MODES.getValue("photo")
        // getValue throws NoSuchElementException if postType has no FRAMING entry, so every
        // PostType passed here needs one.
        val (framingPhrase, framingDetail) = FRAMING.getValue(postType)
        val noText = noTextDirective(brandName)
        val parts = mutableListOf(
            noText,
            "Generate a clean background image (NO TEXT, NO LOGOS) suitable for $framingPhrase.",
            "Topic to visualize purely through imagery (do NOT spell the topic out in the picture): \"$subject\".",
            "$framingDetail.",
        )
        // A null campaign, or one missing from campaignFlavors, adds no sentence rather than
        // failing.
        if (campaign != null && campaignFlavors.containsKey(campaign)) {
            parts.add("Visual subject matter: ${campaignFlavors[campaign]}.")
        }
        // Null and blank extras are both skipped.
        promptExtra?.takeIf { it.isNotBlank() }?.let {
            parts.add("Additional scene direction for this specific occasion: $it.")
        }
        if (slogan.isNotBlank()) {
            parts.add("Emotional message / slogan to evoke purely through mood, expression and imagery (do NOT write these words on the image): \"$slogan\".")
        }
        // With useBrand false this whole block is dropped, and the chosen style text goes in on
        // its own.
        if (useBrand) {
            parts.add("Informative storytelling: ${t("informative")}.")
            parts.add("Color palette: ${brandPalette(primaryColor, accentColor)}.")
            // People are only described for the photo style.
            if (styleMode == "photo") parts.add("People shown: ${t("people")}.")
            parts.add("Layout: ${t("layout")}.")
            parts.add("Visual style: $style. Tone: ${t("tone")}.")
        } else parts.add("Visual style: $style.")
        // The preset is used only in photo mode; in other modes a non-null stylePreset is ignored.
        if (stylePreset != null && styleMode == "photo") {
            parts.add("Today's photographic treatment: $stylePreset.")
        }
        // isNullOrBlank covers both a missing and an empty hint.
        if (!styleHint.isNullOrBlank()) {
            parts.add("User adjustment request - make this version: $styleHint.")
        }
        // This flag only adds wording; no image data passes through build.
        if (hasReference) {
            parts.add(
                "A reference image is attached: match its overall visual style, lighting, " +
                    "colour grading and mood, but create a COMPLETELY DIFFERENT scene and " +
                    "composition for today's topic - do not copy or repeat the reference content."
            )
        }
        // The same directive string is appended again, so the zero-text rule both opens and closes
        // the prompt.
        parts.add(noText)
        // Each sentence already ends in its own punctuation, so a single space is the only
        // separator needed.
        return parts.joinToString(" ")
    }
}
