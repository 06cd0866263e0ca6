package com.cyvivan.poster.ui

import com.cyvivan.poster.data.CalendarEntry

/** Values edited in the occasion dialog. */
internal data class EditTarget(
    val index: Int,
    val monthDay: String,
    val title: String,
    val message: String,
    val campaign: String,
    val promptExtra: String,
) {
    companion object {
        /**
         * Index -1 lies outside any list position.
         */
        fun blank() = EditTarget(-1, "01-01", "", "", "", "")
        /**
         * A subject without " - " yields an empty message; a null campaign or prompt extra becomes
         * an empty string.
         */
        fun from(index: Int, e: CalendarEntry) = EditTarget(
            index = index,
            monthDay = e.monthDay,
            title = e.title,
            // subject is "title - message"; the part after the separator is the message
            message = e.subject.substringAfter(" - ", "").trim(),
            campaign = e.campaign ?: "",
            promptExtra = e.promptExtra ?: "",
        )
    }
}
