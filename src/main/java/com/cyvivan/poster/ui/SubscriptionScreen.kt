/*
 * Builds a Compose card that shows either an active subscription with its expiry and days left, or
 * the free-trial count, plus usage counts and credits read from Settings. Plan and top-up buttons
 * open payment links in whatever app handles the URL. An unlock code is sent to
 * LicenseManager.activate on the IO dispatcher. Most Settings reads are cached with remember keyed
 * on a counter, and a successful activation increments that counter so every cached value is read
 * again.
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.LicenseManager
import com.cyvivan.poster.data.Settings
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each triple is name, displayed price and payment link; the name is also the key into
 * Settings.PLAN_CREDITS, so renaming an entry drops its credits label unless the map matches.
 */
private val PLANS = listOf(
    Triple("Monthly", "₹3,000", "https://rzp.io/rzp/PLACEHOLDER_MONTHLY"),
    Triple("Quarterly", "₹8,000", "https://rzp.io/rzp/PLACEHOLDER_QUARTERLY"),
    Triple("Yearly", "₹30,000", "https://rzp.io/rzp/PLACEHOLDER_YEARLY")
)

/**
 * Same triple shape as PLANS, but these names are not looked up in PLAN_CREDITS, so top-up buttons
 * show only name and price.
 */
private val TOPUPS = listOf(
    Triple("+20 generations", "₹500", "https://rzp.io/rzp/PLACEHOLDER_TOPUP_20"),
    Triple("+40 generations", "₹1,000", "https://rzp.io/rzp/PLACEHOLDER_TOPUP_40")
)

/**
 * Unpadded day, abbreviated month, four-digit year; with no locale given, the month abbreviation
 * follows the default locale.
 */
private val DATE_FMT = DateTimeFormatter.ofPattern("d MMM yyyy")

@Composable
fun SubscriptionSection() {
    val context = LocalContext.current
    // Remembered so Settings and LicenseManager are built once while this section stays in
    // composition, not on each recomposition.
    val settings = remember { Settings(context) }
    val manager = remember { LicenseManager(context) }
    val scope = rememberCoroutineScope()

    // Bump to recompute derived state after a plan is activated.
    val statusVersion = remember { mutableIntStateOf(0) }
    val code = remember { mutableStateOf("") }
    // True while an activation request runs; it disables the Activate button and changes its
    // label.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    // Cached until statusVersion changes, so Settings changes made elsewhere show only after a
    // successful activation here or after the section re-enters composition.
    val subscribed = remember(statusVersion.intValue) { settings.isSubscribed() }
    val planName = remember(statusVersion.intValue) { settings.subscriptionPlan }
    val expiryText = remember(statusVersion.intValue) {
        // A non-positive expiry counts as none and yields blank text.
        if (settings.subscriptionExpiry > 0) {
            Instant.ofEpochMilli(settings.subscriptionExpiry)
                .atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DATE_FMT)
        } else {
            ""
        }
    }
    val daysLeft = remember(statusVersion.intValue) {
        if (settings.subscriptionExpiry > 0) {
            val today = LocalDate.now(ZoneId.systemDefault())
            val expiry = Instant.ofEpochMilli(settings.subscriptionExpiry)
                .atZone(ZoneId.systemDefault()).toLocalDate()
            // Counts whole calendar days between today's local date and the local expiry date,
            // clamped at zero; expiry tomorrow gives 1, and a past expiry gives 0.
            ChronoUnit.DAYS.between(today, expiry).coerceAtLeast(0)
        } else {
            0L
        }
    }
    val remaining = remember(statusVersion.intValue) { settings.remainingFree() }
    val credits = remember(statusVersion.intValue) { settings.credits }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Subscription", fontSize = 16.sp, fontWeight = FontWeight.Bold)

            if (subscribed) {
                Text(
                    "✓ ${planName.ifBlank { "Subscription" }} active",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only exactly 1 takes the singular, so 0 reads "0 days left".
                val dayWord = if (daysLeft == 1L) "day" else "days"
                Text(
                    "Subscription valid up to $expiryText · $daysLeft $dayWord left",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                // The 5 is a literal here and is not read from Settings.
                Text(
                    "Free trial: $remaining of 5 posters left",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("Choose a plan to keep generating after the trial.", fontSize = 12.sp)
            }

            // Unlike the values above, these two counts are read on every recomposition; the caps
            // 10 and 100 are literals.
            Text(
                "Generations — today ${settings.generationsToday()}/10 · this month ${settings.generationsThisMonth()}/100",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )

            Divider()
            Text(
                if (subscribed) "Renew or change plan" else "Plans",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            PLANS.forEach { (name, price, url) ->
                val credit = Settings.PLAN_CREDITS[name]
                // A plan missing from PLAN_CREDITS gets no suffix; a mapped value of 30 would give
                // " · +30 credits".
                val creditsLabel = if (credit != null) " · +$credit credits" else ""
                Button(
                    onClick = {
                        runCatching {
                            // runCatching swallows any launch failure, such as no app to open the
                            // link, so the tap then does nothing; FLAG_ACTIVITY_NEW_TASK lets the
                            // start work when the context is not an Activity.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("$name — $price$creditsLabel")
                }
            }

            // Top-ups section
            Divider()
            Text("Top-up — extra generations", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Singular only for exactly 1 credit.
            Text(
                "Add credits to keep generating past your caps. You have $credits credit${if (credits == 1) "" else "s"}.",
                fontSize = 12.sp
            )
            TOPUPS.forEach { (name, price, url) ->
                OutlinedButton(
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("$name — $price")
                }
            }

            Divider()
            Text("Have a code? Activate it", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "After paying you receive an unlock code by email. Enter it here.",
                fontSize = 12.sp
            )
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Unlock code") },
                singleLine = true
            )
            Button(
                onClick = {
                    if (code.value.isBlank()) {
                        // Blank or whitespace-only input shows this prompt and launches nothing.
                        message.value = "Enter your unlock code."
                        return@Button
                    }
                    busy.value = true
                    message.value = ""
                    scope.launch {
                        // The trimmed code is read when the coroutine runs and activation is done
                        // off the main thread; a null plan means the code was rejected.
                        val plan = withContext(Dispatchers.IO) { manager.activate(code.value.trim()) }
                        busy.value = false
                        if (plan != null) {
                            message.value = "Activated: $plan."
                            code.value = ""
                            // Incrementing the counter invalidates every remember keyed on it, so
                            // subscription status, expiry, days left, trial count and credits are
                            // read again.
                            statusVersion.intValue = statusVersion.intValue + 1
                        } else {
                            message.value = "That code is invalid or inactive."
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value
            ) {
                Text(if (busy.value) "Activating…" else "Activate")
            }
            if (message.value.isNotBlank()) {
                // Colour depends on the "Activated" prefix, which only the success message sets;
                // rewording that message would show success in the error colour.
                val isSuccess = message.value.startsWith("Activated")
                Text(
                    message.value,
                    color = if (isSuccess) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }
        }
    }
}
