package com.cyvivan.poster.data

/** An evergreen wellness topic, posted on days with no calendar occasion. */
data class WellnessTip(
    val title: String,
    val subject: String,
    val campaign: String?,
)
