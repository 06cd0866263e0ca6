package com.cyvivan.poster.data

/**
 * Hospital branding and contact details.
 */
data class HospitalConfig(
    val hospitalName: String = "Metro Hospital",
    val tagline: String = "Advanced Surgical Care",
    val primaryColor: String = "#00897B",
    val accentColor: String = "#FFB300",
    val textOnDark: String = "#FFFFFF",
    val textOnLight: String = "#666564",
    val phone: String = "",
    val address: String = "",
    val website: String = ""
)
