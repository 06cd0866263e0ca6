/*
 * Drives MainActivity through the agreement, Google sign-in and the mobile-number form, then
 * checks what sign-up stored. A six-digit number must raise the validation message. A spaced
 * number must then reach "First-time setup". After that, Settings and the backend's registration
 * record must hold the signed-in name, email and the number exactly as typed.
 */
package com.cyvivan.poster

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import com.cyvivan.poster.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import signin.GoogleSignInStandIn
import stubs.HostRunner
import stubs.StandIns

/** Job 3: Google sign-in (stand-in), mobile number, registration, then the main app. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignUpTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun signUpStoresTheUserAndOpensTheApp() {
        // Runs before any clicks; the single() check at the end fails if more than one
        // registration is recorded.
        StandIns.reset()
        // The agreement tick must be set first, or Accept & Continue stays disabled.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Accept & Continue").performClick()
        compose.onNodeWithText("Sign in with Google").performClick()
        // waitForText polls for up to 30 s and, on time-out, fails with the texts the screen shows
        // instead.
        compose.waitForText("Signed in as")

        compose.onNodeWithText("Mobile number").performTextInput("123456")
        compose.onNodeWithText("Finish").performClick()
        compose.onNodeWithText("Enter a valid mobile number.").assertExists()

        // Replaces the earlier "123456" instead of appending to it.
        compose.onNodeWithText("Mobile number").performTextReplacement("98765 43210")
        compose.onNodeWithText("Finish").performClick()
        compose.waitForText("First-time setup")

        // A new Settings over the activity reads back what sign-up wrote.
        val settings = Settings(compose.activity)
        assertTrue(settings.signedUp)
        assertEquals(GoogleSignInStandIn.NAME, settings.userName)
        assertEquals(GoogleSignInStandIn.EMAIL, settings.userEmail)
        // The space is kept, both locally and in the registration sent.
        assertEquals("98765 43210", settings.userMobile)
        assertEquals("98765 43210", StandIns.backend.registrations.single().mobile)
    }
}
