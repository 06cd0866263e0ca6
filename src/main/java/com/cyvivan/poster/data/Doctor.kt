/*
 * Immutable record for one doctor; only the name must be supplied.
 */
package com.cyvivan.poster.data

data class Doctor(
    val name: String,
    val qualifications: String = "",
    val specialty: String = ""
)
