package com.cyvivan.poster.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The support address named in the End User Agreement. */
private const val SUPPORT_EMAIL = "support@acmestudio.example"

/** Last block of the Settings screen: how to reach support, and the privacy policy. */
@Composable
fun SupportSection() {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Support", fontWeight = FontWeight.Bold)
        Text("Questions about posting, plans or your unlock code? Write to $SUPPORT_EMAIL.", fontSize = 12.sp)
        OutlinedButton(
            onClick = {
                // Like the payment links, a device with no mail app leaves the tap without effect.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Email support") }
        PrivacyPolicyButton()
    }
}
