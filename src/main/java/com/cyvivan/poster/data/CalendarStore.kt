package com.cyvivan.poster.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Stores an editable holiday/observance calendar in a plain JSON file.
 *
 * If the file does not exist yet (or cannot be read), the default calendar
 * from ConfigRepository is used. Once a custom version is saved, this file
 * takes over.
 */
class CalendarStore(private val context: Context) {

    private val defaults = ConfigRepository(context)

    private val file: File get() = File(context.filesDir, "custom_calendar.json")

    /** The effective calendar: the user's saved version if present, else defaults. */
    fun entries(): List<CalendarEntry> =
        if (file.exists()) runCatching { parse(file.readText()) }.getOrElse { defaults.calendar }
        else defaults.calendar

    /** True if the user has saved their own calendar. */
    fun isCustomized(): Boolean = file.exists()

    fun save(list: List<CalendarEntry>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().apply {
                put("month_day", e.monthDay)
                put("title", e.title)
                put("subject", e.subject)
                // An explicit JSON null lets parse read it back as null rather than the text
                // "null".
                put("campaign", e.campaign ?: JSONObject.NULL)
                put("prompt_extra", e.promptExtra ?: JSONObject.NULL)
            })
        }
        // Any saved list, even an empty one, takes over from the defaults, because isCustomized
        // and entries only check that the file exists.
        file.writeText(arr.toString(2))
    }

    /** Delete the custom calendar, reverting to the built-in defaults. */
    fun resetToDefaults() {
        // Once the file is gone, entries() returns the default calendar again.
        if (file.exists()) file.delete()
    }

    /** All campaign names that have a known flavour, sorted. */
    fun campaigns(): List<String> = defaults.campaignFlavors.keys.sorted()

    /**
     * month_day and title are required, and a missing one throws; entries() then falls back to the
     * whole default calendar, not just the entries that can be read. subject defaults to "".
     */
    private fun parse(text: String): List<CalendarEntry> {
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CalendarEntry(
                monthDay = o.getString("month_day"),
                title = o.getString("title"),
                subject = o.optString("subject", ""),
                campaign = if (o.has("campaign") && !o.isNull("campaign")) o.getString("campaign") else null,
                promptExtra = if (o.has("prompt_extra") && !o.isNull("prompt_extra")) o.getString("prompt_extra") else null,
            )
        }
    }
}
