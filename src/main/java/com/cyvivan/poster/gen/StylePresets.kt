/*
 * Chooses one photographic-treatment phrase at random from a fixed list while steering away from
 * recent choices. The recently used indices are kept as a comma-separated string on Settings. pick
 * reads that string, chooses from the unused indices, writes the new list back and returns the
 * phrase, so each call changes stored state.
 */
package com.cyvivan.poster.gen

import com.cyvivan.poster.data.Settings
import kotlin.random.Random

/** Rotating photographic-treatment directions, avoiding the last few used. */
object StylePresets {
    private val PRESETS = listOf(
        "golden-hour side lighting, candid documentary feel, shot at eye level with a 50mm lens look",
        "bright airy high-key lighting, soft shadows, gentle overhead morning light, clean modern clinic ambience",
        "warm indoor evening light, intimate close-up framing, shallow depth of field with creamy bokeh",
        "outdoor natural daylight, open-air community setting, fresh greenery softly blurred in the background",
        "soft window light from the left, calm editorial portrait style, muted complementary backdrop",
        "dynamic three-quarter angle, slight low-angle hero framing, crisp directional lighting with soft fill",
        "overhead flat-lay composition of relevant objects neatly arranged on a clean surface, soft diffuse light",
        "dusk blue-hour ambience with warm practical lights glowing, cosy and reassuring mood",
        "macro detail emphasis - one symbolic object razor sharp in the foreground, environment melting into bokeh",
        "wide environmental shot with generous negative space and a small, clearly readable focal subject",
    )

    /**
     * With ten presets and seven remembered, at least three candidates always remain.
     */
    private const val HISTORY = 7

    /** Pick a preset not used in the last [HISTORY] generations and record it. */
    fun pick(settings: Settings): String {
        // An empty or garbled string yields no indices: splitting "" gives one empty item, which
        // toIntOrNull drops.
        val recent = settings.recentStylePresets.split(",").mapNotNull { it.toIntOrNull() }
        // If every index is listed as recent, the full list is used instead, so there is always a
        // candidate.
        val candidates = PRESETS.indices.filterNot { it in recent }.ifEmpty { PRESETS.indices.toList() }
        val idx = candidates[Random.nextInt(candidates.size)]
        // The newest index goes first, then the list is cut to HISTORY entries. Example: recent
        // "3,1,7" and a pick of 5 give "5,3,1,7"; once seven are stored, the oldest is dropped.
        settings.recentStylePresets = (listOf(idx) + recent).take(HISTORY).joinToString(",")
        return PRESETS[idx]
    }
}
