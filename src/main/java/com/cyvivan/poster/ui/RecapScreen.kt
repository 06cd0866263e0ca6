/*
 * Builds the Compose recap screen for a Facebook Page's daily post. The fetch button reads the
 * Page id and token from Settings and pulls today's metrics through EngagementClient on the IO
 * dispatcher. It keeps busy, result and status in remembered state, which drive the spinner, a
 * status card and a metrics card. The second button hands the recap job to Scheduler. InsightsCard
 * reads EngagementHistory for the best hour and this month's top post, and can repost that post
 * through FacebookPoster.
 */
package com.cyvivan.poster.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.EngagementHistory
import com.cyvivan.poster.data.OccasionPicker
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.post.EngagementClient
import com.cyvivan.poster.post.FacebookPoster
import com.cyvivan.poster.work.Scheduler
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Engagement recap screen: pull today's post metrics from the Facebook Page
 * on demand, show them, queue the recap job immediately, and surface the
 * best posting hour and the top-post-of-the-month repost button.
 */
@Composable
fun RecapScreen() {
    val context = LocalContext.current
    // The Page id and token are read from settings when a fetch runs, not when the screen is
    // composed.
    val settings = remember { Settings(context) }
    val scope = rememberCoroutineScope()

    // busy disables both buttons and shows the spinner. It is reset in finally, so a thrown error
    // cannot leave the buttons disabled.
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<EngagementClient.Result?>(null) }
    var status by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Today's engagement", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Pulls reactions, comments, shares and reach for today's auto-post " +
            "from the Facebook Page.",
            fontSize = 14.sp
        )

        Button(
            enabled = !busy,
            onClick = {
                scope.launch {
                    busy = true
                    status = "Fetching…"
                    // Clearing the old result hides the previous metrics card during the fetch, so
                    // stale numbers never sit beside "Fetching…".
                    result = null
                    try {
                        val r = withContext(Dispatchers.IO) {
                            EngagementClient(settings.fbPageId, settings.fbPageToken)
                                .pullForDay()
                        }
                        result = r
                        // "ok" clears the text so only the metrics card shows. "no_post" gets its
                        // own message, and any other status is reported as a Graph error with
                        // r.error.
                        status = when (r.status) {
                            "ok" -> ""
                            "no_post" -> "No post found for today on the Page yet."
                            else -> "Graph error: ${r.error}"
                        }
                    } catch (e: Exception) {
                        // Exceptions from the client become status text instead of escaping the
                        // coroutine.
                        status = "Error: ${e.message}"
                    } finally {
                        busy = false
                    }
                }
            }
        ) { Text("Fetch now") }

        OutlinedButton(
            enabled = !busy,
            onClick = {
                Scheduler.runRecapNow(context)
                status = "Recap job queued — watch for the notification."
            }
        ) { Text("Send recap notification now") }

        if (busy) {
            Row {
                CircularProgressIndicator(Modifier.height(22.dp))
                Spacer(Modifier.height(1.dp))
            }
        }
        // A blank status hides the card, so a successful fetch leaves only the metrics visible.
        if (status.isNotBlank()) {
            Card(Modifier.fillMaxWidth()) {
                Text(status, Modifier.padding(12.dp))
            }
        }

        // The card needs both a post and an "ok" status. A result with any other status shows
        // nothing here, even if it carries a post.
        result?.post?.takeIf { result?.status == "ok" }?.let { post ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    post.message?.takeIf { it.isNotBlank() }?.let {
                        // Only the first line of the message is shown as a title. The blank check
                        // keeps an empty or whitespace message from drawing an empty bold line.
                        Text(it.lineSequence().first(), fontWeight = FontWeight.Bold)
                    }
                    Metric("Reactions", post.reactions)
                    Metric("Comments", post.comments)
                    Metric("Shares", post.shares)
                    Metric("Impressions", post.impressions)
                    Metric("Reach (unique)", post.reachUnique)
                    Metric("Link clicks", post.clicks)
                    post.permalink?.let { Text(it, fontSize = 12.sp) }
                    // The metric rows above still render when insights fail, with any null value
                    // shown as a dash.
                    if (post.insightsError != null) {
                        Text(
                            "Insights unavailable (needs read_insights scope).",
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        // Learning insights: best posting hour and top post of the month
        InsightsCard(settings) { status = it }
    }
}

/**
 * Status messages go to the caller through onStatus, so they appear in RecapScreen's shared status
 * card rather than here.
 */
@Composable
private fun InsightsCard(settings: Settings, onStatus: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val history = remember { EngagementHistory(context) }
    // These lookups are remembered with no keys. They are computed once while this card stays
    // composed and do not refresh after a fetch in the same session.
    val best = remember { history.bestHour() }
    // The key is YearMonth's yyyy-MM text in the OccasionPicker.IST zone, so month boundaries
    // follow that zone, not the device's.
    val monthKey = remember { YearMonth.now(OccasionPicker.IST).toString() }
    val topPost = remember { history.bestOfMonth(monthKey) }
    var reposting by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Insights", fontWeight = FontWeight.Bold)
            // first is the hour, zero-padded (9 gives "09:00"), and second is printed as stored.
            Text(
                best?.let {
                    "Best posting hour so far: %02d:00 IST (avg reach/score ${it.second}). ".format(
                        it.first
                    ) + "Adjust the daily time in Settings if it differs."
                } ?: "Best-time analysis appears after ~5 measured posts (the 9 PM recap records each day).",
                fontSize = 13.sp
            )
            if (topPost != null) {
                Text(
                    "Top post this month: ${topPost.title} " +
                    "(score ${topPost.score})",
                    fontSize = 13.sp
                )
                // The button is enabled only when no repost is running and the saved image file
                // still exists. That check is redone on each recomposition.
                Button(
                    enabled = !reposting && File(topPost.imagePath).exists(),
                    onClick = {
                        scope.launch {
                            reposting = true
                            onStatus("Reposting this month's winner…")
                            try {
                                val caption = "Our most-loved post this month 💛 " +
                                    "Thank you, Riverton!\n\n" +
                                    "#SampleClinic #Riverton #Lakeland"
                                // The photo is uploaded with published = true. The status then
                                // shows r.permalink, falling back to r.postId, then to "ok".
                                val r = withContext(Dispatchers.IO) {
                                    FacebookPoster(settings.fbPageId, settings.fbPageToken)
                                        .uploadPhoto(File(topPost.imagePath), caption,
                                            published = true)
                                }
                                onStatus("Winner reposted (${r.permalink ?: r.postId ?: "ok"})")
                            } catch (e: Exception) {
                                onStatus("Repost failed: ${e.message}")
                            } finally {
                                reposting = false
                            }
                        }
                    }
                ) { Text("Repost this month's winner") }
            } else {
                Text(
                    "Top-post-of-the-month appears once metrics have been recorded.",
                    fontSize = 12.sp
                )
            }
        }
    }
}

@Composable
private fun Metric(label: String, value: Int?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        // A null metric renders as an em dash, so a missing value is not mistaken for a real zero.
        Text(value?.toString() ?: "—", fontWeight = FontWeight.Bold)
    }
}
