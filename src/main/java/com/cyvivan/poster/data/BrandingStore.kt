package com.cyvivan.poster.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Stores all hospital branding (name, tagline, colours, contact) and the
 * consultant doctor in a SharedPreferences file. Anything left blank falls
 * back to the defaults loaded from the bundled ConfigRepository — so the app
 * works straight out of the box, and you only fill in what you want to change.
 */
class BrandingStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("metro_branding", Context.MODE_PRIVATE)
    private val defaults = ConfigRepository(context)

    /**
     * A stored blank value counts as unset, so saving "" for a field brings back its default.
     */
    private fun get(key: String, fallback: String): String =
        prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: fallback

    /** Effective hospital branding: custom values where set, else defaults. */
    fun hospitalConfig(): HospitalConfig {
        val d = defaults.hospitalConfig
        return HospitalConfig(
            hospitalName = get(K_NAME, d.hospitalName),
            tagline      = get(K_TAGLINE, d.tagline),
            primaryColor = get(K_PRIMARY, d.primaryColor),
            accentColor  = get(K_ACCENT, d.accentColor),
            textOnDark   = d.textOnDark,
            textOnLight  = d.textOnLight,
            phone        = get(K_PHONE, d.phone),
            address      = get(K_ADDRESS, d.address),
            website      = get(K_WEBSITE, d.website),
        )
    }

    /** The single consultant doctor used for every post (null = omit byline). */
    fun doctor(): Doctor? {
        // Only the first bundled doctor is used as the default.
        val defaultDoc = defaults.doctors.firstOrNull()
        val name = get(K_DOC_NAME, defaultDoc?.name.orEmpty())
        // With no name, custom or default, there is no byline at all, even if qualifications or
        // specialty are set.
        if (name.isBlank()) return null
        return Doctor(
            name = name,
            qualifications = get(K_DOC_QUAL, defaultDoc?.qualifications.orEmpty()),
            specialty = get(K_DOC_SPEC, defaultDoc?.specialty.orEmpty()),
        )
    }

    fun save(
        name: String, tagline: String,
        phone: String, address: String, website: String,
        primary: String, accent: String,
        docName: String, docQual: String, docSpec: String,
    ) {
        // Colours are validated here, so an invalid entry stores the bundled default rather than
        // keeping the previous custom colour.
        prefs.edit()
            .putString(K_NAME, name.trim())
            .putString(K_TAGLINE, tagline.trim())
            .putString(K_PHONE, phone.trim())
            .putString(K_ADDRESS, address.trim())
            .putString(K_WEBSITE, website.trim())
            .putString(K_PRIMARY, normaliseHex(primary, defaults.hospitalConfig.primaryColor))
            .putString(K_ACCENT, normaliseHex(accent, defaults.hospitalConfig.accentColor))
            .putString(K_DOC_NAME, docName.trim())
            .putString(K_DOC_QUAL, docQual.trim())
            .putString(K_DOC_SPEC, docSpec.trim())
            .apply()
    }

    // ---- custom hospital logo --------------------------------------------

    private val logoFile: File get() = File(context.filesDir, "custom_logo.png")

    /** The user-chosen logo file, or null if none has been set. */
    fun customLogoFile(): File? = logoFile.takeIf { it.exists() }

    /**
     * Copy a logo image (picked from the gallery) into app storage as a PNG.
     * Returns true on success.
     */
    fun saveLogo(uri: Uri): Boolean {
        return try {
            // A null stream or an image that cannot be decoded returns false and leaves any
            // existing logo untouched.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: return false
            // Limit the size so we don't store huge photos.
            val maxSide = 1024
            val scaled = if (bitmap.width > maxSide || bitmap.height > maxSide) {
                // The longer side is scaled to 1024 and the aspect ratio is kept, e.g. 4000x3000
                // gives a ratio of 0.256 and a size of 1024x768.
                val ratio = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
                // coerceAtLeast(1) keeps very thin images from rounding down to a zero dimension.
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * ratio).toInt().coerceAtLeast(1),
                    (bitmap.height * ratio).toInt().coerceAtLeast(1),
                    true,
                )
            } else bitmap
            // This overwrites any earlier custom logo.
            FileOutputStream(logoFile).use { out ->
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun clearLogo() {
        if (logoFile.exists()) logoFile.delete()
    }

    /** Clear all customisations back to the bundled defaults. */
    fun resetAll() {
        // The logo lives in its own file outside prefs, so clear() alone would leave it in place.
        prefs.edit().clear().apply()
        clearLogo()
    }

    private fun normaliseHex(value: String, fallback: String): String {
        // A missing "#" is added and the result upper-cased, e.g. "1a2b3c" becomes "#1A2B3C";
        // three-digit forms like "fff" are rejected.
        val v = value.trim().let { if (it.startsWith("#")) it else "#$it" }
        return if (v.matches(Regex("^#[0-9a-fA-F]{6}$"))) v.uppercase() else fallback
    }

    companion object {
        private const val K_NAME = "name"
        private const val K_TAGLINE = "tagline"
        private const val K_PHONE = "phone"
        private const val K_ADDRESS = "address"
        private const val K_WEBSITE = "website"
        private const val K_PRIMARY = "primary"
        private const val K_ACCENT = "accent"
        private const val K_DOC_NAME = "doc_name"
        private const val K_DOC_QUAL = "doc_qual"
        private const val K_DOC_SPEC = "doc_spec"
    }
}
