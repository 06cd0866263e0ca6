/*
 * Shows a fixed privacy policy in a modal dialog that opens from a text button. The button
 * composable holds a remembered open flag and composes the dialog only while that flag is true.
 * The dialog holds no state of its own: it calls its onClose callback when dismissed or when Close
 * is pressed, and the button's callback clears the flag so the dialog leaves composition.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * This is a raw triple-quoted string, so escapes are not processed and the line breaks and bullet
 * indentation appear exactly as typed. It is drawn as a single Text inside the scrolling column
 * below.
 */
private const val PRIVACY_TEXT = """Brightline Labs ("we") provides this application ("App"). This policy explains what data the App handles and how.

1. Registration details we collect. To create your account you sign in with Google, which provides your name and verified email address, and you enter your mobile number. These details are stored on your device and sent to our server, where they are recorded (with your device identifier and a timestamp) so we can manage your account, provide support, and send service messages. We use them only to operate the service and do not sell them.

2. Data stored on your device. Your API keys, social-media access tokens, brand details, calendar entries and app settings are stored locally on your device (secrets are encrypted using the Android Keystore). Generated posters and captions are saved in the App's private storage. We do not upload or collect these.

3. Data sent to third parties to make the App work:
  • Google (Sign-In): we use Google to authenticate you; Google provides your name and verified email.
  • Google (Gemini API): the topic/prompt text for each poster is sent to generate the background image.
  • Meta (Facebook/Instagram Graph API): your poster image and caption are uploaded to the Pages/accounts you connect, and engagement metrics (reactions, comments, shares, reach, clicks) are read back.
  • Licence server (Cloudflare Worker): when you activate or validate a subscription, the App sends your unlock code and a device identifier to check validity and bind the licence to your device.
  • Razorpay: subscription payments are processed by Razorpay; we do not see or store your card/UPI credentials.

4. Information we keep as the provider. When you register or subscribe, a record (your name, email, mobile, device identifier; and for purchases the code, plan, expiry and payment ID) is stored in our database to deliver and manage your account and subscription. We use it only to operate the service.

5. Device identifier. A non-resettable Android ID is used solely to register your account and to tie one unlock code to one device to prevent sharing. It is not used for advertising or tracking.

6. No sale of data. We do not sell your personal data, and we do not use it for advertising.

7. Your choices. You can remove all locally stored data at any time by clearing the App's data or uninstalling it. To request deletion of your account or licence record, contact us.

8. Security. We use encryption for stored secrets and HTTPS for all network calls. No method is 100% secure; you are responsible for protecting your device and the access tokens you enter.

9. Children. The App is intended for business use and not for children under 13.

10. Changes. We may update this policy; the latest version is shown in the App.

11. Contact. support@brightlinelabs.example

This document is a template provided for convenience and is not legal advice."""

/**
 * The label parameter sets only the button text. The dialog title is fixed inside
 * PrivacyPolicyDialog.
 */
@Composable
fun PrivacyPolicyButton(label: String = "Privacy Policy") {
    // The flag is kept with remember, not rememberSaveable, so it survives recomposition but
    // resets to closed if this composable leaves composition or the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) { Text(label) }
    // The dialog is composed only while the flag is true. Its close lambda sets the flag back to
    // false, which removes the dialog on the next recomposition.
    if (showDialog) PrivacyPolicyDialog { showDialog = false }
}

/**
 * The caller decides when this dialog is visible and must stop composing it after onClose is
 * called. Otherwise it stays on screen.
 */
@Composable
fun PrivacyPolicyDialog(onClose: () -> Unit) {
    // A back press or a tap outside the dialog arrives here as a dismiss request. It goes to the
    // same onClose as the Close button.
    Dialog(onDismissRequest = onClose) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "Privacy Policy",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // weight(1f) gives this column only the height left after the title and the Close
                // button are measured. Long text therefore scrolls inside it, and the button stays
                // on screen. Because padding comes after verticalScroll, the vertical gap is
                // inside the scrolled content and scrolls with it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp)
                ) {
                    Text(PRIVACY_TEXT, fontSize = 13.sp)
                }
                // This button has the same effect as dismissing the dialog, because both call
                // onClose.
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text("Close")
                }
            }
        }
    }
}
