/*
 * Draws the app's single scrolling home screen from MainViewModel state and sends every tap back
 * to the view model, which owns the counters, busy flag, pending draft, candidate bitmaps,
 * carousel slides, preview and caption. The screen itself holds no data. It only decides which
 * sections appear and in what order: header and quotas, actions, pending draft, progress, status,
 * paywall, candidates, carousel, preview with tweaks and share, and caption. While vm.busy is
 * true, most action buttons are disabled, though the discard and share buttons are not.
 */
package com.cyvivan.poster.ui

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.post.WhatsAppShare

@Composable
fun HomeScreen(vm: MainViewModel) {
    // Read once here because the share onClick lambda is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    val scroll = rememberScrollState()

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Today's poster", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Generates the day's health-awareness poster with AI, overlays your " +
                "branding, and posts it to your enabled channels.",
            fontSize = 14.sp,
        )
        // The limit of 5 is literal text, not read from the view model, so a remainingFree() of 3
        // shows "3 of 5 posters left".
        Text(
            if (vm.subscribed) vm.subscriptionStatus()
            else "Free trial: ${vm.remainingFree()} of 5 posters left",
            fontSize = 12.sp,
        )
        // The 10 and 100 limits are also literal text. The credits suffix appears only when
        // credits() is positive: 0 omits it, and 4 appends " · 4 credits".
        Text(
            "Today ${vm.generationsToday()}/10 · This month " +
                "${vm.generationsThisMonth()}/100 · " +
                "${vm.generationCount()} total" +
                (if (vm.credits() > 0) " · ${vm.credits()} credits" else ""),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )

        // Horizontal scrolling keeps all three buttons reachable on narrow screens instead of
        // wrapping or clipping them.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = { vm.generate() }, enabled = !vm.busy) { Text("Generate poster") }
            OutlinedButton(onClick = { vm.postLast() }, enabled = !vm.busy) { Text("Post") }
            OutlinedButton(onClick = { vm.generateCarousel() }, enabled = !vm.busy) { Text("Carousel") }
        }

        // Keyed on pendingVersion so the draft card re-reads the pending draft (and
        // reloads its preview bitmap) whenever that version changes.
        key(vm.pendingVersion) {
        // A null draft removes the whole card. Otherwise the value is destructured into the date,
        // title and file path shown below.
        vm.pendingDraft()?.let { (date, title, path) ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Draft ready for $date", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(title, fontSize = 13.sp)
                    // Keyed on path, so the file is decoded once per path rather than on every
                    // recomposition. A missing or unreadable file makes decodeFile return null,
                    // and the preview is then skipped.
                    val bmp = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
                    if (bmp != null) {
                        Image(bmp, "Draft preview", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                    }
                    Text("Posts automatically at the scheduled time. Discard it to regenerate fresh.", fontSize = 11.sp)
                    // Unlike the action buttons, this one has no busy guard.
                    OutlinedButton(onClick = { vm.discardPending() }) { Text("Discard and regenerate instead") }
                }
            }
        }
        }

        if (vm.busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.height(20.dp))
                // Inside the Row this takes 5% of the available width, giving a small gap between
                // the spinner and the label.
                Spacer(Modifier.fillMaxWidth(0.05f))
                Text("Working…")
            }
        }

        // A blank status hides the card entirely, so clearing statusLine is enough to dismiss it.
        if (vm.statusLine.isNotBlank()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(vm.statusLine, modifier = Modifier.padding(12.dp), fontSize = 14.sp)
            }
        }

        if (vm.paywall) PaywallCard(vm)

        // Choose-your-favourite: when 2+ takes exist, show them side by side and let
        // the user pick one.
        if (vm.candidates.size >= 2) {
            Text("Pick your favourite", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each option gets weight(1f), so two takes split the row in half and three take a
                // third each. The index i tells chooseCandidate which one was picked.
                vm.candidates.forEachIndexed { i, bmp ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Image(bmp, "Option ${i + 1}", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                        Button(onClick = { vm.chooseCandidate(i) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) {
                            Text("Use option ${i + 1}")
                        }
                    }
                }
            }
        }

        // Carousel slide previews, with a button to post the whole set.
        if (vm.carouselPreviews.isNotEmpty()) {
            Text("Carousel slides", fontWeight = FontWeight.Bold)
            // Each slide is 45% of the width, so about two are visible at once and the rest scroll
            // sideways.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                vm.carouselPreviews.forEachIndexed { i, bmp ->
                    Image(bmp, "Slide ${i + 1}", modifier = Modifier.fillMaxWidth(0.45f), contentScale = ContentScale.FillWidth)
                }
            }
            Button(onClick = { vm.postCarousel() }, enabled = !vm.busy) {
                Text("Post carousel to Facebook")
            }
        }

        // When there is no preview, the tweak chips and the share button are hidden along with the
        // image.
        vm.preview?.let { bmp ->
            Image(bmp, "Poster preview", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            Text("Not quite right? Tap to adjust:", fontSize = 12.sp)
            // Only the visible label is capitalised: "calmer and softer" shows as "Calmer and
            // softer", but the lowercase hint is what regenerate receives.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Tweak chips: each regenerates the poster with the given hint.
                listOf(
                    "more vibrant and colourful", "a completely different scene",
                    "calmer and softer", "fewer people, simpler", "closer, more emotional",
                ).forEach { hint ->
                    AssistChip(onClick = { vm.regenerate(hint) },
                        label = { Text(hint.replaceFirstChar { it.uppercase() }, fontSize = 11.sp) },
                        enabled = !vm.busy)
                }
            }
            // If lastImageFile() returns null, the tap does nothing. FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work even when the context is not an Activity.
            OutlinedButton(onClick = {
                vm.lastImageFile()?.let { out ->
                    context.startActivity(WhatsAppShare.chooserIntent(context, out, vm.caption).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }) { Text("Share to WhatsApp") }
        }

        // The caption is shown whenever it is non-blank, even with no preview image, in monospace
        // so that spacing and line breaks stay as they will be posted.
        if (vm.caption.isNotBlank()) {
            Text("Caption", fontWeight = FontWeight.Bold)
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(vm.caption, modifier = Modifier.padding(12.dp), fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
        }

    }
}
