/*
 * Keeps every app setting and counter in one encrypted SharedPreferences file and exposes each
 * value as a property. Each getter supplies a default, and each setter may trim, clamp or change
 * case before writing with apply(). Beyond plain options for images, captions, channels and
 * schedules, it holds a pending prepared post that is cleared as a group, a rolling text log, day
 * and month generation counters keyed by the date in the Asia/Kolkata zone, top-up credits and a
 * subscription expiry. Gating methods such as trialActive, dailyCapReached and isConfigured read
 * only this stored state, so the caps and the free limit move only when incrementUsage is called.
 * Unlock codes are matched against PLANS and extend the expiry from whichever is later, now or the
 * current expiry.
 */
package com.cyvivan.poster.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Secure settings storage (API key, image options, posting config, run log).
 * Backed by EncryptedSharedPreferences.
 */
class Settings(context: Context) {

    /**
     * Built once per Settings instance. The MasterKey lives in the Android Keystore and encrypts
     * the preference file's own keyset, so the stored data can be read only on this install.
     */
    private val prefs: SharedPreferences = run {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES256_SIV so the same name always maps to the same
        // encrypted entry and lookups work. Values use AES256_GCM. Changing the file name or
        // either scheme leaves earlier data unreadable under the new settings.
        EncryptedSharedPreferences.create(
            context,
            "metro_secure_prefs",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * A missing or blank stored key falls back to DEFAULT_GEMINI_KEY, so a stored blank behaves
     * exactly like "never set". The setter trims, so a key pasted with surrounding spaces is
     * stored clean.
     */
    var geminiApiKey: String
        get() = (prefs.getString(K_GEMINI, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_GEMINI_KEY)
        set(value) = prefs.edit().putString(K_GEMINI, value.trim()).apply()

    var imageModel: String
        get() = prefs.getString(K_MODEL, DEFAULT_MODEL) ?: DEFAULT_MODEL
        set(value) = prefs.edit().putString(K_MODEL, value.trim()).apply()

    /**
     * The setter uppercases, so "2k" is stored and later read as "2K", matching the default's
     * form.
     */
    var imageSize: String
        get() = prefs.getString(K_IMG_SIZE, "2K") ?: "2K"
        set(value) = prefs.edit().putString(K_IMG_SIZE, value.trim().uppercase()).apply()

    // Visual style selector (default photo)
    var styleMode: String
        get() = prefs.getString(K_STYLE_MODE, "photo") ?: "photo"
        set(value) = prefs.edit().putString(K_STYLE_MODE, value.trim()).apply()

    // Generate two candidate images (off by default)
    var twoCandidates: Boolean
        get() = prefs.getBoolean(K_TWO_CAND, false)
        set(value) = prefs.edit().putBoolean(K_TWO_CAND, value).apply()

    // Style anchor (on by default)
    var useStyleAnchor: Boolean
        get() = prefs.getBoolean(K_STYLE_ANCHOR, true)
        set(value) = prefs.edit().putBoolean(K_STYLE_ANCHOR, value).apply()

    // Recently used style presets
    var recentStylePresets: String
        get() = prefs.getString(K_RECENT_STYLES, "") ?: ""
        set(value) = prefs.edit().putString(K_RECENT_STYLES, value).apply()

    // Prompt config (JSON) and when it was fetched
    var promptConfigJson: String
        get() = prefs.getString(K_PROMPT_CFG, "") ?: ""
        set(value) = prefs.edit().putString(K_PROMPT_CFG, value).apply()

    /**
     * Epoch millis of the last fetch. 0 means the config has never been fetched, and it pairs with
     * an empty promptConfigJson.
     */
    var promptConfigFetchedAt: Long
        get() = prefs.getLong(K_PROMPT_CFG_AT, 0L)
        set(value) = prefs.edit().putLong(K_PROMPT_CFG_AT, value).apply()

    var aiCaptions: Boolean
        get() = prefs.getBoolean(K_AI_CAPTIONS, true)
        set(value) = prefs.edit().putBoolean(K_AI_CAPTIONS, value).apply()

    var captionLanguage: String
        get() = prefs.getString(K_CAPTION_LANG, "english") ?: "english"
        set(value) = prefs.edit().putString(K_CAPTION_LANG, value.trim().lowercase()).apply()

    var firstComment: Boolean
        get() = prefs.getBoolean(K_FIRST_COMMENT, true)
        set(value) = prefs.edit().putBoolean(K_FIRST_COMMENT, value).apply()

    var postReel: Boolean
        get() = prefs.getBoolean(K_POST_REEL, false)
        set(value) = prefs.edit().putBoolean(K_POST_REEL, value).apply()

    // Evening preparation and the pending (prepared) post
    var prepareEvening: Boolean
        get() = prefs.getBoolean(K_PREPARE, false)
        set(value) = prefs.edit().putBoolean(K_PREPARE, value).apply()

    var pendingDate: String
        get() = prefs.getString(K_PENDING_DATE, "") ?: ""
        set(value) = prefs.edit().putString(K_PENDING_DATE, value).apply()

    var pendingImage: String
        get() = prefs.getString(K_PENDING_IMAGE, "") ?: ""
        set(value) = prefs.edit().putString(K_PENDING_IMAGE, value).apply()

    var pendingCaption: String
        get() = prefs.getString(K_PENDING_CAPTION, "") ?: ""
        set(value) = prefs.edit().putString(K_PENDING_CAPTION, value).apply()

    var pendingTitle: String
        get() = prefs.getString(K_PENDING_TITLE, "") ?: ""
        set(value) = prefs.edit().putString(K_PENDING_TITLE, value).apply()

    /**
     * All four pending fields are reset through one editor and one apply(), so readers never see a
     * half-cleared post. An empty string is the same value the getters return when nothing was
     * ever stored.
     */
    fun clearPending() {
        prefs.edit()
            .putString(K_PENDING_DATE, "").putString(K_PENDING_IMAGE, "")
            .putString(K_PENDING_CAPTION, "").putString(K_PENDING_TITLE, "")
            .apply()
    }

    var fbPageId: String
        get() = prefs.getString(K_FB_PAGE, "") ?: ""
        set(value) = prefs.edit().putString(K_FB_PAGE, value.trim()).apply()

    var fbPageToken: String
        get() = prefs.getString(K_FB_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(K_FB_TOKEN, value.trim()).apply()

    // Instagram user ID
    var igUserId: String
        get() = prefs.getString(K_IG_ID, "") ?: ""
        set(value) = prefs.edit().putString(K_IG_ID, value.trim()).apply()

    // Channels to post to
    var postToFacebook: Boolean
        get() = prefs.getBoolean(K_EN_FB, true)
        set(value) = prefs.edit().putBoolean(K_EN_FB, value).apply()

    var postToInstagram: Boolean
        get() = prefs.getBoolean(K_EN_IG, false)
        set(value) = prefs.edit().putBoolean(K_EN_IG, value).apply()

    var shareToWhatsApp: Boolean
        get() = prefs.getBoolean(K_EN_WA, false)
        set(value) = prefs.edit().putBoolean(K_EN_WA, value).apply()

    var autoEnabled: Boolean
        get() = prefs.getBoolean(K_AUTO, false)
        set(value) = prefs.edit().putBoolean(K_AUTO, value).apply()

    /**
     * Only the setter clamps: 25 is stored as 23 and -1 as 0. The getter returns whatever is
     * stored, with 6 as the default.
     */
    var postHour: Int
        get() = prefs.getInt(K_HOUR, 6)
        set(value) = prefs.edit().putInt(K_HOUR, value.coerceIn(0, 23)).apply()

    var postMinute: Int
        get() = prefs.getInt(K_MIN, 0)
        set(value) = prefs.edit().putInt(K_MIN, value.coerceIn(0, 59)).apply()

    // Weekdays on which to auto-post — bitmask: Mon=1 … Sun=64 (default every day)
    var postDaysMask: Int
        get() = prefs.getInt(K_POST_DAYS, 0b1111111)
        set(value) = prefs.edit().putInt(K_POST_DAYS, value).apply()

    /**
     * DayOfWeek.value runs from Monday=1 to Sunday=7, so bit (value-1) is tested. Example: mask 21
     * (0b0010101 = Mon, Wed, Fri) for Wednesday (3) gives 21 shr 2 = 5, and 5 and 1 = 1, so true.
     * For Thursday (4), 21 shr 3 = 2, and 2 and 1 = 0, so false.
     */
    fun isPostDay(dow: DayOfWeek): Boolean =
        ((postDaysMask shr (dow.value - 1)) and 1) == 1

    // Evening recap
    var recapEnabled: Boolean
        get() = prefs.getBoolean(K_RECAP, false)
        set(value) = prefs.edit().putBoolean(K_RECAP, value).apply()

    var recapHour: Int
        get() = prefs.getInt(K_RECAP_HOUR, 21)
        set(value) = prefs.edit().putInt(K_RECAP_HOUR, value.coerceIn(0, 23)).apply()

    var recapMinute: Int
        get() = prefs.getInt(K_RECAP_MIN, 0)
        set(value) = prefs.edit().putInt(K_RECAP_MIN, value.coerceIn(0, 59)).apply()

    // When the last evening recap was shown (epoch millis; 0 = not yet)
    var lastRecapAt: Long
        get() = prefs.getLong(K_LAST_RECAP, 0L)
        set(value) = prefs.edit().putLong(K_LAST_RECAP, value).apply()

    // Rolling run log (last 20,000 characters)
    fun appendLog(line: String) {
        // The whole log is read, appended to and rewritten as one string, so each call costs time
        // in proportion to the log size, up to 20,000 characters.
        val current = prefs.getString(K_LOG, "") ?: ""
        // takeLast keeps the newest characters. A 19,990-character log plus a 20-character line
        // and its newline makes 20,011 characters, so the oldest 11 are dropped, which can cut the
        // first remaining line partway.
        val updated = (current + line + "\n").takeLast(20_000)
        prefs.edit().putString(K_LOG, updated).apply()
    }

    fun getLog(): String = prefs.getString(K_LOG, "") ?: ""

    // Total generations ever
    var usageCount: Int
        get() = prefs.getInt(K_USAGE, 0)
        set(value) = prefs.edit().putInt(K_USAGE, value).apply()

    // Per-day and per-month generation counters (keyed by the current date in Asia/Kolkata)
    fun incrementUsage() {
        // The lifetime count rises on every call and drives remainingFree and trialActive. It
        // never resets.
        usageCount += 1
        val today = todayKey()
        // The stored day key is compared with today's ISO date string (e.g. "2024-03-05" form). On
        // a new day the counter restarts at 1 rather than being cleared by any scheduled job.
        if (prefs.getString(K_GEN_DAY, "") != today) {
            prefs.edit().putString(K_GEN_DAY, today).putInt(K_GEN_TODAY, 1).apply()
        } else {
            // generationsToday() re-reads the counter. Because the day key matched just above, it
            // returns the stored count and not 0.
            prefs.edit().putInt(K_GEN_TODAY, generationsToday() + 1).apply()
        }
        val month = monthKey()
        // The month rollover works the same way, using the "yyyy-MM" string from
        // YearMonth.toString().
        if (prefs.getString(K_GEN_MONTH, "") != month) {
            prefs.edit().putString(K_GEN_MONTH, month).putInt(K_GEN_MONTH_COUNT, 1).apply()
        } else {
            prefs.edit().putInt(K_GEN_MONTH_COUNT, generationsThisMonth() + 1).apply()
        }
    }

    /**
     * A stale day key reads as 0, so the count drops to zero at midnight Asia/Kolkata time even
     * before the next incrementUsage rewrites the key.
     */
    fun generationsToday(): Int =
        if (prefs.getString(K_GEN_DAY, "") == todayKey()) prefs.getInt(K_GEN_TODAY, 0) else 0

    fun generationsThisMonth(): Int =
        if (prefs.getString(K_GEN_MONTH, "") == monthKey()) prefs.getInt(K_GEN_MONTH_COUNT, 0) else 0

    /**
     * The cap counts as reached at 10 generations, not above it: after the 10th incrementUsage on
     * a day, this returns true.
     */
    fun dailyCapReached(): Boolean = generationsToday() >= DAILY_CAP
    fun monthlyCapReached(): Boolean = generationsThisMonth() >= MONTHLY_CAP

    // Top-up credits
    var credits: Int
        get() = prefs.getInt(K_CREDITS, 0)
        set(value) = prefs.edit().putInt(K_CREDITS, value.coerceAtLeast(0)).apply()

    /**
     * A negative n is treated as 0, and the credits setter clamps to at least 0 as well, so the
     * balance can never go negative.
     */
    fun addCredits(n: Int) { credits = credits + n.coerceAtLeast(0) }

    /**
     * Does nothing at 0, so repeated calls cannot push the balance below zero.
     */
    fun consumeCredit() { if (credits > 0) credits -= 1 }

    /**
     * Both keys use a fixed zone, not the device zone, so day and month boundaries are the same
     * wherever the phone is.
     */
    private fun todayKey(): String = LocalDate.now(ZoneId.of("Asia/Kolkata")).toString()
    private fun monthKey(): String = YearMonth.now(ZoneId.of("Asia/Kolkata")).toString()

    // Subscription tracked by expiry epoch-millis; 0 = none
    var subscriptionExpiry: Long
        get() = prefs.getLong(K_SUB_EXPIRY, 0L)
        set(value) = prefs.edit().putLong(K_SUB_EXPIRY, value).apply()

    var subscriptionPlan: String
        get() = prefs.getString(K_SUB_PLAN, "") ?: ""
        set(value) = prefs.edit().putString(K_SUB_PLAN, value).apply()

    var licenseCode: String
        get() = prefs.getString(K_LICENSE, "") ?: ""
        set(value) = prefs.edit().putString(K_LICENSE, value).apply()

    /**
     * An expiry of 0 is always in the past, so "no subscription" reads as not subscribed without a
     * separate flag. This relies on the device clock.
     */
    fun isSubscribed(): Boolean = subscriptionExpiry > System.currentTimeMillis()
    /**
     * Passes while subscribed or while fewer than FREE_LIMIT generations have been recorded. With
     * usageCount 4 it returns true, and with 5 it returns false unless subscribed.
     */
    fun trialActive(): Boolean = isSubscribed() || usageCount < FREE_LIMIT
    /**
     * With usageCount 7 the raw value is -2, which is clamped to 0.
     */
    fun remainingFree(): Int = (FREE_LIMIT - usageCount).coerceAtLeast(0)

    // ---- Activation codes ----

    /** Returns the plan name on success, null if the code is invalid. Adds days on top if still active. */
    fun applyUnlockCode(code: String): String? {
        // The input is trimmed and matched case-insensitively, so " placeholder-1m-code " matches
        // the Monthly entry. Stored state is untouched when no plan matches.
        val plan = PLANS.find { it.code.equals(code.trim(), ignoreCase = true) } ?: return null
        // Time is stacked on top of an active subscription. With 10 days left, a 30-day plan ends
        // 40 days from now. A lapsed expiry starts from the current time instead.
        val base = maxOf(System.currentTimeMillis(), subscriptionExpiry)
        // days is multiplied by a Long literal (86,400,000 ms per day), so the product is computed
        // as Long. 365 days adds 31,536,000,000 ms.
        subscriptionExpiry = base + plan.days * 86_400_000L
        subscriptionPlan = plan.name
        return plan.name
    }

    // Onboarding
    var agreementAccepted: Boolean
        get() = prefs.getBoolean(K_AGREED, false)
        set(value) = prefs.edit().putBoolean(K_AGREED, value).apply()

    var signedUp: Boolean
        get() = prefs.getBoolean(K_SIGNED, false)
        set(value) = prefs.edit().putBoolean(K_SIGNED, value).apply()

    var userName: String
        get() = prefs.getString(K_USER_NAME, "") ?: ""
        set(value) = prefs.edit().putString(K_USER_NAME, value.trim()).apply()
    var userEmail: String
        get() = prefs.getString(K_USER_EMAIL, "") ?: ""
        set(value) = prefs.edit().putString(K_USER_EMAIL, value.trim()).apply()
    var userMobile: String
        get() = prefs.getString(K_USER_MOBILE, "") ?: ""
        set(value) = prefs.edit().putString(K_USER_MOBILE, value.trim()).apply()

    /**
     * Returns true whenever Facebook posting is off. Otherwise both the page ID and the token must
     * be non-blank.
     */
    fun isConfigured(): Boolean =
        // Facebook Page credentials are only required when posting to Facebook.
        !postToFacebook || (fbPageId.isNotBlank() && fbPageToken.isNotBlank())

    /**
     * The K_ strings are the names under which values are stored. Renaming one makes its existing
     * value unreachable, and the getter falls back to its default.
     */
    companion object {
        const val DEFAULT_GEMINI_KEY = ""
        const val DEFAULT_MODEL = "gemini-3-pro-image-preview"
        // Generation caps
        const val DAILY_CAP = 10
        const val MONTHLY_CAP = 100
        const val FREE_LIMIT = 5 // the first 5 generations are free

        // name is stored as subscriptionPlan and is also the key into PLAN_CREDITS, so the two
        // tables must use the same plan names.
        data class Plan(val name: String, val code: String, val days: Int)

        // Subscription plans and their unlock codes
        val PLANS = listOf(
            Plan("Monthly", "PLACEHOLDER-1M-CODE", 30),
            Plan("Quarterly", "PLACEHOLDER-3M-CODE", 90),
            Plan("Yearly", "PLACEHOLDER-12M-CODE", 365),
        )

        // Credits granted per plan
        val PLAN_CREDITS = mapOf("Monthly" to 120, "Quarterly" to 352, "Yearly" to 1440)

        private const val K_GEMINI = "gemini_api_key"
        private const val K_MODEL = "image_model"
        private const val K_IMG_SIZE = "image_size"
        private const val K_STYLE_MODE = "style_mode"
        private const val K_TWO_CAND = "two_candidates"
        private const val K_STYLE_ANCHOR = "style_anchor"
        private const val K_RECENT_STYLES = "recent_style_presets"
        private const val K_PROMPT_CFG = "prompt_config_json"
        private const val K_PROMPT_CFG_AT = "prompt_config_at"
        private const val K_AI_CAPTIONS = "ai_captions"
        private const val K_CAPTION_LANG = "caption_language"
        private const val K_FIRST_COMMENT = "first_comment"
        private const val K_POST_REEL = "post_reel"
        private const val K_PREPARE = "prepare_evening"
        private const val K_PENDING_DATE = "pending_date"
        private const val K_PENDING_IMAGE = "pending_image"
        private const val K_PENDING_CAPTION = "pending_caption"
        private const val K_PENDING_TITLE = "pending_title"
        private const val K_FB_PAGE = "fb_page_id"
        private const val K_FB_TOKEN = "fb_page_token"
        private const val K_IG_ID = "ig_user_id"
        private const val K_EN_FB = "enable_fb"
        private const val K_EN_IG = "enable_ig"
        private const val K_EN_WA = "enable_wa"
        private const val K_AUTO = "auto_enabled"
        private const val K_HOUR = "post_hour"
        private const val K_MIN = "post_minute"
        private const val K_POST_DAYS = "post_days_mask"
        private const val K_RECAP = "recap_enabled"
        private const val K_RECAP_HOUR = "recap_hour"
        private const val K_RECAP_MIN = "recap_minute"
        private const val K_LAST_RECAP = "last_recap_at"
        private const val K_LOG = "run_log"
        private const val K_USAGE = "usage_count"
        private const val K_GEN_DAY = "gen_day"
        private const val K_GEN_TODAY = "gen_today"
        private const val K_GEN_MONTH = "gen_month"
        private const val K_GEN_MONTH_COUNT = "gen_month_count"
        private const val K_CREDITS = "topup_credits"
        private const val K_SUB_EXPIRY = "sub_expiry"
        private const val K_SUB_PLAN = "sub_plan"
        private const val K_LICENSE = "license_code"
        private const val K_AGREED = "agreement_accepted"
        private const val K_SIGNED = "signed_up"
        private const val K_USER_NAME = "user_name"
        private const val K_USER_EMAIL = "user_email"
        private const val K_USER_MOBILE = "user_mobile"
    }
}
