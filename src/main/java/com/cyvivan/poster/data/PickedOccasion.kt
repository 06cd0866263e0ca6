package com.cyvivan.poster.data

import java.time.LocalDate

/**
 * Holds the text for one poster; date is null for tips and custom topics.
 */
data class PickedOccasion(
    val title: String,
    val subject: String,
    val campaign: String?,
    val date: LocalDate? = null,
    val promptExtra: String? = null
) {
    /** The slogan part of the subject ("<title> - <slogan>"), or empty if there is none. */
    val slogan: String
        get() = if (subject.contains(" - ")) subject.substringAfter(" - ").trim() else ""
}
