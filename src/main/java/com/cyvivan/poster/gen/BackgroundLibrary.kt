package com.cyvivan.poster.gen

import android.content.Context
import com.cyvivan.poster.data.PostType
import java.io.File

/**
 * On-disk cache of the last good AI background per campaign and post type.
 *
 * Files live under filesDir/backgrounds/ as "<campaign-slug>_<posttype>.png"
 * (e.g. "blood-donation_story.png"; a null campaign is "general"). Each save
 * replaces the previous background for that pair. The stored background serves
 * two purposes: the style anchor for the next generation ([load]) and the
 * fallback when generation is unreachable ([loadFallback]).
 */
class BackgroundLibrary(private val context: Context) {

    private fun dir(): File = File(context.filesDir, "backgrounds").apply { mkdirs() }

    /**
     * Lowercase letters and digits, with every other run of characters turned into
     * a single '-', so the slug never contains the '_' that separates the post type.
     */
    private fun slug(campaign: String?): String {
        val s = campaign.orEmpty().lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(60)
            .trimEnd('-')
        return s.ifEmpty { "general" }
    }

    private fun suffix(postType: PostType): String = "_${postType.name.lowercase()}.png"

    private fun file(campaign: String?, postType: PostType): File =
        File(dir(), slug(campaign) + suffix(postType))

    /** Stores [bytes] as this campaign's latest background for [postType]. */
    fun save(campaign: String?, postType: PostType, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val target = file(campaign, postType)
        // Write to a temp file first so a crash never leaves a half-written background.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        // Explicitly stamped so loadFallback's "most recent" ordering follows save order.
        target.setLastModified(System.currentTimeMillis())
    }

    /** The style anchor: this campaign's last background for [postType], or null. */
    fun load(campaign: String?, postType: PostType): ByteArray? = read(file(campaign, postType))

    /**
     * Last good background: this campaign's for [postType], else the most recently
     * saved background of the same post type from any campaign, else null.
     */
    fun loadFallback(campaign: String?, postType: PostType): ByteArray? {
        load(campaign, postType)?.let { return it }
        val sfx = suffix(postType)
        val candidates = dir().listFiles { f -> f.isFile && f.name.endsWith(sfx) }.orEmpty()
        return candidates
            .sortedByDescending { it.lastModified() }
            .firstNotNullOfOrNull { read(it) }
    }

    private fun read(f: File): ByteArray? =
        if (f.isFile && f.length() > 0) runCatching { f.readBytes() }.getOrNull() else null
}
