/*
 * Shows a paywall card with three paid plans, each button opening its payment link in another app,
 * and a field for the emailed unlock code. The typed code lives only in this composable's local
 * state and goes to the model's unlock call on tap, while the model's busy flag disables that
 * button.
 */
package com.cyvivan.poster.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PaywallCard(model: MainViewModel) {
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so the typed code survives recomposition but is
    // lost if the card leaves composition or the activity is recreated.
    var code by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Subscribe to continue", fontWeight = FontWeight.Bold)
            Text(
                "You've used your 5 free posters. Tap a plan to pay — you'll get an unlock code " +
                    "by email, then enter it below.",
                fontSize = 13.sp,
            )
            // Each entry is label, shown price and payment link, and one full-width button is
            // drawn per entry in list order.
            listOf(
                Triple("Monthly", "₹3,000", "https://rzp.io/rzp/MONTHLY_PLAN_LINK"),
                Triple("Quarterly", "₹8,000", "https://rzp.io/rzp/QUARTERLY_PLAN_LINK"),
                Triple("Yearly", "₹30,000", "https://rzp.io/rzp/YEARLY_PLAN_LINK"),
            ).forEach { (label, price, link) ->
                Button(
                    onClick = {
                        runCatching {
                            // NEW_TASK lets the launch work from a non-activity context, and
                            // runCatching swallows any failure, such as no app handling the link,
                            // so the tap then does nothing.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(link))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("$label — $price") }
            }
            OutlinedTextField(
                value = code, onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Unlock code (in your email)") },
                singleLine = true,
            )
            // The code is sent exactly as typed, even empty or blank, since nothing here trims or
            // checks it.
            Button(onClick = { model.unlock(code) }, enabled = !model.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Unlock")
            }
        }
    }
}
