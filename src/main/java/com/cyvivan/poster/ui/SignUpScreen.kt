/*
 * Two-step sign-up screen built with Compose: step 0 gets a Google ID token through Credential
 * Manager, and step 1 collects a mobile number and registers it with that token. The step, token,
 * profile, busy and error values live in remembered state. Step 1 therefore only ever sees a token
 * that `signInWithGoogle` delivered through `onSuccess`. Registration runs on the IO dispatcher.
 * Only when the reply is ok are the profile fields written to `Settings` and `onComplete` called.
 */
package com.cyvivan.poster.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.cyvivan.poster.data.GoogleAuth
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.data.SignUpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sign-up in two steps: Google sign-in first, then the mobile number is
 * collected and registered together with the Google ID token.
 */
@Composable
fun SignUpScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    // Each helper is wrapped in `remember`, so one instance is kept across recompositions instead
    // of being rebuilt on every state change.
    val prefs = remember { Settings(context) }
    val api = remember { SignUpManager(context) }
    val credentialManager = remember { CredentialManager.create(context) }
    // Both the Google request and the registration run in this composition-bound scope, so leaving
    // the screen cancels any work still in flight.
    val scope = rememberCoroutineScope()

    // Step 0 = Google, step 1 = mobile #.
    var step by remember { mutableStateOf(0) }
    // Google-verified identity (ID token is what we send to the server).
    var googleIdToken by remember { mutableStateOf("") }
    // `gName` and `gEmail` are fallbacks: they fill the greeting and are stored whenever the
    // server reply leaves name or email blank.
    var gName by remember { mutableStateOf("") }
    var gEmail by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    // `busy` disables whichever button is shown and adds the spinner. `error` holds the message
    // shown below, and an empty string means no error.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BrandLockup()
        Text("Create your account", fontSize = 22.sp, fontWeight = FontWeight.Bold)

        if (step == 0) {
            Text("Sign in with your Google account to get started.", fontSize = 13.sp)
            Button(
                onClick = {
                    signInWithGoogle(
                        scope, credentialManager, context,
                        onStart = { error = ""; busy = true },
                        onSuccess = { token, name, email ->
                            googleIdToken = token; gName = name; gEmail = email; busy = false; step = 1
                        },
                        onFail = { err -> busy = false; error = err }
                    )
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "Opening Google…" else "Sign in with Google") }
        } else {
            // If the Google account returned a blank email, the display name is shown in its
            // place.
            Text("Signed in as ${gEmail.ifBlank { gName }}. One last step:", fontSize = 13.sp)
            OutlinedTextField(
                value = mobile, onValueChange = { mobile = it },
                label = { Text("Mobile number") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            // Validation counts digits only, so "+44 (0) 12-34" has 7 digits and is rejected. The
            // raw `mobile` text, not `digits`, is what gets sent and stored.
            Button(
                onClick = {
                    error = ""
                    val digits = mobile.filter { it.isDigit() }
                    if (digits.length < 8) { error = "Enter a valid mobile number."; return@Button }
                    busy = true
                    scope.launch {
                        // The network call moves to `Dispatchers.IO`. The state writes after
                        // `withContext` run back in the composition's scope.
                        val r = withContext(Dispatchers.IO) {
                            api.registerGoogle(googleIdToken, mobile)
                        }
                        // `busy` is cleared before branching, so a failed attempt re-enables
                        // Finish and the user can retry.
                        busy = false
                        if (r.ok) {
                            // Values from the server take precedence, and the Google profile is
                            // used only where the reply left them blank.
                            prefs.userName = r.name.ifBlank { gName }
                            prefs.userEmail = r.email.ifBlank { gEmail }
                            prefs.userMobile = mobile
                            // `signedUp` is written after the profile fields, and the screen is
                            // left only after all four are saved.
                            prefs.signedUp = true
                            onComplete()
                        } else error = r.error
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "Finishing…" else "Finish") }
        }

        if (busy) CircularProgressIndicator(Modifier.padding(top = 4.dp))
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        PrivacyPolicyButton("How we use your details")
    }
}

/** Launch Google "Sign in with Google" and hand back the ID token + basic profile. */
private fun signInWithGoogle(
    scope: CoroutineScope,
    credentialManager: CredentialManager,
    context: Context,
    onStart: () -> Unit,
    onSuccess: (String, String, String) -> Unit,
    onFail: (String) -> Unit
) {
    // This check runs before `onStart`, so a missing configuration shows an error without ever
    // setting `busy`.
    if (!GoogleAuth.isConfigured()) {
        onFail("Google sign-in isn't configured yet. Add your Web client ID in GoogleAuth.kt.")
        return
    }
    // `onStart` clears any earlier error and sets `busy` before the request launches, which stops
    // a second tap from starting a parallel sign-in.
    onStart()
    scope.launch {
        try {
            // The server client ID sets the audience of the issued ID token. Turning off the
            // authorized-account filter lists every Google account on the device, and turning off
            // auto-select makes the user pick one.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(GoogleAuth.WEB_CLIENT_ID)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option).build()
            // `getCredential` suspends while the system account picker is open. A dismissal
            // surfaces as a `GetCredentialException`.
            val result = credentialManager.getCredential(context, request)
            val cred = result.credential
            // Only a Google ID-token credential is accepted, and any other credential type ends in
            // `onFail`.
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val g = GoogleIdTokenCredential.createFrom(cred.data)
                // `g.id` is the account's email address. A missing display name becomes "", which
                // makes the greeting fall back to the email.
                onSuccess(g.idToken, g.displayName ?: "", g.id)
            } else onFail("Unexpected sign-in response. Try again.")
        } catch (e: GetCredentialException) {
            // This specific catch comes before the generic one, so picker cancellations and
            // Credential Manager failures get their own message.
            onFail("Google sign-in was cancelled or failed.")
        } catch (e: Exception) {
            // Other exceptions end up here, for example a failure while parsing the credential
            // data in `createFrom`.
            onFail("Sign-in error. Try again.")
        }
    }
}
