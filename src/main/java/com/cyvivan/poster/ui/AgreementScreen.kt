/*
 * Shows an end-user agreement that the caller must get past before going on. The screen has a
 * heading, the brand lockup, a privacy-policy button, the full terms in a scrolling area, and a
 * checkbox that gates the accept button. The only state is the checkbox tick. Accepting and
 * declining are reported only through the two callbacks, so the caller must store the choice and
 * navigate away.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A raw string literal, so the quotes and line breaks appear as written, with no escaping. The
 * blank lines split the clauses when the whole string is drawn by one Text. The terms quote the
 * "Accept & Continue" label, so that text should change together with the button label below.
 */
private const val EULA_TEXT = """This End User Agreement ("Agreement") is a contract between you ("User") and Acme Studio ("Provider") for the use of this application ("App"). By tapping "Accept & Continue" you agree to these terms. If you do not agree, do not use the App.

1. Licence. The Provider grants you a limited, non-exclusive, non-transferable, revocable licence to use the App on your device, subject to an active subscription after the free trial.

2. Subscription & Payment. The App offers a limited free trial; continued use then requires a paid subscription (Monthly, Quarterly or Yearly). Payments are processed via Razorpay. A subscription is valid for the period purchased, is non-refundable except where required by law, and each unlock code is tied to one device.

3. Your Accounts & Content. The App generates images and captions and publishes them to the social media accounts you connect (Facebook, Instagram, WhatsApp and others). You are solely responsible for the accounts and access tokens you provide and for all content generated and posted, and you must comply with the terms of Meta, WhatsApp and any platform you post to.

4. AI-Generated Content. Posters are created using third-party AI (Google Gemini). AI output can be inaccurate or unexpected. You must review content before it is published and are responsible for what you post. Do not use the App to create or share unlawful, misleading, infringing or harmful content, including misleading health or medical claims.

5. Health Information. Awareness content is general information only and is not medical advice.

6. Data. Your API keys, access tokens and settings are stored on your device. Generated posters and captions are stored locally. The App communicates with Google (Gemini), Meta and the licence server to function. The Provider does not sell your personal data.

7. Acceptable Use. You will not reverse-engineer, resell or redistribute the App except as permitted, use it to violate any law or third-party rights, or attempt to bypass the subscription or licence.

8. Disclaimer. The App is provided "as is" without warranties of any kind. The Provider does not guarantee uninterrupted service, successful posting, or any particular result.

9. Limitation of Liability. To the maximum extent permitted by law, the Provider is not liable for any indirect, incidental or consequential damages, or for loss arising from content posted, account suspensions or service interruptions. Total liability shall not exceed the fees you paid in the prior three months.

10. Termination. The Provider may suspend or revoke the licence for breach of this Agreement. Your licence ends when your subscription lapses.

11. Changes. The Provider may update these terms; continued use after an update means acceptance.

12. Governing Law. This Agreement is governed by the laws of India.

13. Contact. Support: support@acmestudio.example

This document is a template provided for convenience and is not legal advice."""

/**
 * Neither callback is called during composition; each runs only when its button is tapped.
 * onAccept can only run while the box is ticked, but onDecline can run at any time.
 */
@Composable
fun AgreementScreen(onAccept: () -> Unit, onDecline: () -> Unit) {
    // This uses remember rather than saved state. The tick therefore starts false whenever this
    // screen enters composition, and the user must tick it again before accepting.
    var checked by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        BrandLockup(modifier = Modifier.padding(bottom = 12.dp))
        Text("End User Agreement", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Please read and accept to continue.", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        PrivacyPolicyButton("View Privacy Policy")
        // Scrollable terms
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The enclosing column has weight 1f, so it takes whatever height is left after the
            // header and the controls below, and the terms scroll inside that space. This keeps
            // the checkbox and both buttons pinned at the bottom, however long the text is.
            Text(EULA_TEXT, fontSize = 13.sp)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The new value is written straight back into the state, so unticking the box disables
            // the accept button again on the next recomposition.
            Checkbox(checked = checked, onCheckedChange = { checked = it })
            Text("I have read and agree to the End User Agreement.", fontSize = 13.sp)
        }
        // The accept button is enabled only while the box is ticked. For example, a tap with
        // checked false does nothing, and onAccept is never reached.
        Button(onClick = onAccept, enabled = checked, modifier = Modifier.fillMaxWidth()) { Text("Accept & Continue") }
        // The decline button has no enabled condition, so the user can always leave without
        // ticking the box.
        OutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Decline") }
    }
}
