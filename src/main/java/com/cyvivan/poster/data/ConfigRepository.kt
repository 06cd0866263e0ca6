/*
 * Loads clinic settings, health calendar entries, wellness tips, doctors and campaign flavor text
 * from JSON files bundled in the app's assets, parsing each into typed models. Each property is
 * lazy, so its file is read and parsed only on first access and then cached for the repository's
 * lifetime. A missing asset or malformed JSON throws at that first access.
 */
package com.cyvivan.poster.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class ConfigRepository(private val context: Context) {

    /**
     * The use block closes the asset stream even when reading throws.
     */
    private fun readAsset(name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    /**
     * Every key is optional, and absent keys fall back to the literal defaults below, so an empty
     * object still yields a complete config.
     */
    val hospitalConfig: HospitalConfig by lazy {
        val json = JSONObject(readAsset("hospital_config.json"))
        HospitalConfig(
            hospitalName = json.optString("hospital_name", "Example Clinic"),
            tagline      = json.optString("tagline",       ""),
            primaryColor = json.optString("primary_color", "#BE2527"),
            accentColor  = json.optString("accent_color",  "#DE2220"),
            textOnDark   = json.optString("text_on_dark",  "#FFFFFF"),
            textOnLight  = json.optString("text_on_light", "#666564"),
            phone        = json.optString("phone",         ""),
            address      = json.optString("address",       ""),
            website      = json.optString("website",       "")
        )
    }

    /**
     * Expects a top-level array; getString throws if month_day or title is absent, while campaign
     * and prompt_extra become null.
     */
    val calendar: List<CalendarEntry> by lazy {
        val arr = JSONArray(readAsset("health_calendar.json"))
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            CalendarEntry(
                monthDay     = obj.getString("month_day"),
                title        = obj.getString("title"),
                subject      = obj.optString("subject", ""),
                campaign     = obj.optStringOrNull("campaign"),
                promptExtra  = obj.optStringOrNull("prompt_extra")
            )
        }
    }

    val wellnessTips: List<WellnessTip> by lazy {
        val arr = JSONArray(readAsset("wellness_tips.json"))
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            WellnessTip(
                title    = obj.getString("title"),
                subject  = obj.optString("subject", ""),
                campaign = obj.optStringOrNull("campaign")
            )
        }
    }

    val doctors: List<Doctor> by lazy {
        val arr = JSONArray(readAsset("doctors.json"))
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // Unlike the other lists, every field here is optional, so an empty object yields a
            // Doctor with empty strings.
            Doctor(
                name           = obj.optString("name", ""),
                qualifications = obj.optString("qualifications", ""),
                specialty      = obj.optString("specialty", "")
            )
        }
    }

    val campaignFlavors: Map<String, String> by lazy {
        val obj = JSONObject(readAsset("campaign_flavors.json"))
        buildMap {
            obj.keys().forEach { key -> put(key, obj.getString(key)) }
        }
    }

    /**
     * Returns null for both a missing key and an explicit JSON null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null
}
