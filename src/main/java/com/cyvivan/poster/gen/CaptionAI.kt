/*
 * Builds a plain-text caption prompt from the occasion and clinic details, sends it as one text
 * part to generateContent through GeminiHttp, and joins the non-thought text parts of the first
 * candidate into the caption. languageRule and buildPrompt only assemble strings. write is the
 * sole entry point and blocks on the network call, so it belongs off the main thread.
 */
package com.cyvivan.poster.gen

import com.cyvivan.poster.data.HospitalConfig
import com.cyvivan.poster.data.PickedOccasion
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a social-media caption with one Gemini text call.
 *
 * [language] is the caption setting: "english", "hindi" (Devanagari script) or
 * "hinglish" (Hindi in Latin letters); anything else is written in English.
 * Failures throw, and the pipeline then falls back to [CaptionWriter].
 */
class CaptionAI(
    private val apiKey: String,
    private val deviceId: String,
    private val language: String,
) {
    companion object {
        /**
         * Fixed for captions, whereas the image model is passed to each generate call.
         */
        const val MODEL = "gemini-2.5-flash"
    }

    /**
     * Trimmed and lowercased, so " Hindi " still matches; blank or unknown values fall through to
     * English.
     */
    private fun languageRule(): String = when (language.trim().lowercase()) {
        "hindi" -> "Write the whole caption in Hindi, using Devanagari script."
        "hinglish" -> "Write the whole caption in Hinglish: Hindi words written in Latin " +
            "(English) letters, mixed naturally with common English words."
        else -> "Write the whole caption in English."
    }

    private fun buildPrompt(picked: PickedOccasion, hospital: HospitalConfig): String {
        // Null when the occasion has no date, and the Date line is then left out; Locale.ENGLISH
        // keeps weekday and month names in English whatever the caption language.
        val date = picked.date?.format(
            DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)
        )
        return buildString {
            append("Write a social-media caption (Facebook / Instagram) for a clinic's poster.\n\n")
            append("Occasion: ${picked.title.trim()}\n")
            // Skipped when blank or when it only repeats the title after trimming.
            if (picked.subject.isNotBlank() && picked.subject.trim() != picked.title.trim()) {
                append("Subject: ${picked.subject.trim()}\n")
            }
            if (date != null) append("Date: $date\n")
            append("Clinic: ${hospital.hospitalName}\n")
            if (hospital.phone.isNotBlank()) append("Phone: ${hospital.phone}\n")
            if (hospital.address.isNotBlank()) append("Address: ${hospital.address}\n")
            append("\nRules:\n")
            append("- ${languageRule()}\n")
            append("- Open with a warm, engaging line about the occasion.\n")
            append("- Include exactly one short, practical health tip related to the occasion.\n")
            append("- Invite readers to contact or visit the clinic, using the clinic name")
            // Added only when a phone or address was given, so the model is never told to copy
            // details that are absent.
            if (hospital.phone.isNotBlank() || hospital.address.isNotBlank()) {
                append(" and the phone / address above exactly as given")
            }
            // Closes the contact rule in both cases.
            append(".\n")
            append("- Use a few relevant emoji (3 to 6 in total).\n")
            append("- End with one line of 5 to 8 relevant hashtags.\n")
            append("- Keep it under 120 words, excluding hashtags.\n")
            append("- Plain text only: no markdown, no asterisks, no headings, no quotes around ")
            append("the caption, and no explanation before or after it.\n")
            append("- Do not invent offers, prices, doctors' names or medical claims.\n")
        }
    }

    fun write(picked: PickedOccasion, hospital: HospitalConfig): String {
        val body = JSONObject().put(
            "contents",
            JSONArray().put(
                JSONObject().put(
                    "parts",
                    JSONArray().put(JSONObject().put("text", buildPrompt(picked, hospital)))
                )
            )
        )
        val reply = GeminiHttp.post(MODEL, apiKey, deviceId, body)
        val parts = GeminiHttp.firstCandidateParts(reply)
        val sb = StringBuilder()
        for (i in 0 until parts.length()) {
            // Entries that are not JSON objects are ignored.
            val part = parts.optJSONObject(i) ?: continue
            // Thought summaries are not part of the answer.
            if (part.optBoolean("thought", false)) continue
            sb.append(part.optString("text"))
        }
        // Bold markers are removed in case the model ignores the plain-text rule.
        val text = sb.toString().replace("**", "").trim()
        // Reached when every part was a thought or empty, or the reply had no candidate parts at
        // all, as with a blocked prompt.
        if (text.isEmpty()) throw RuntimeException("Gemini returned no caption text.")
        return text
    }
}
