package com.cyvivan.poster.data

/**
 * Google sign-in configuration used by the sign-up screen.
 */
object GoogleAuth {
    /**
     * OAuth 2.0 Web client ID (from the Google Cloud console) that ID tokens are issued for;
     * the backend verifies tokens against the same ID. Leave it blank to disable Google sign-in.
     */
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** True once a Web client ID has been filled in. */
    fun isConfigured(): Boolean = WEB_CLIENT_ID.isNotBlank()
}
