package com.cyvivan.poster.data

/**
 * Surrounding whitespace is trimmed; any non-blank value enables online verification.
 */
object License {
    /**
     * Base URL of the license server. Leave it blank ("") to accept
     * unlock codes locally instead of verifying them online.
     */
    const val LICENSE_URL = "https://license-server.example"
}
