package com.cyvivan.poster.data

/** A single editable entry in the holiday / observance calendar. */
data class CalendarEntry(
    val monthDay: String,
    val title: String,
    val subject: String,
    val campaign: String?,
    val promptExtra: String? = null,
)
