/*
 * Builds the settings form that edits the posting, recap, style and caption options held by
 * Settings. Every field is copied from the store into local Compose state when the screen first
 * composes. Text fields, switches and chips then edit that state in place. The values go back to
 * the store only when Save is tapped, after which Scheduler.scheduleAll runs with the given
 * Context. The last recap time is the only value re-read from the store on its own, on each
 * lifecycle resume. ToggleRow is the shared label-and-switch row used by every boolean option.
 */
package com.cyvivan.poster.ui

import android.content.Context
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
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.work.Scheduler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(store: Settings, context: Context) {
    // Holds the last recap timestamp in milliseconds. The lambda is invoked at once, so this is a
    // single store read at first composition, and afterwards only the resume observer below
    // refreshes it.
    val lastRecapAt = remember { mutableStateOf({ store.getLastRecapAt() }()) }

    // Re-read the last recap time on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, onDispose removes the old observer
    // before a new one is added, and only one observer keeps updating lastRecapAt.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                lastRecapAt.value = store.getLastRecapAt()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Each remembered value is seeded from the store only on first composition. Edits stay local
    // until save() runs, so they are not written if the screen goes away without Save.
    var fbPageId by remember { mutableStateOf(store.fbPageId) }
    var fbPageToken by remember { mutableStateOf(store.fbPageToken) }
    var igUserId by remember { mutableStateOf(store.igUserId) }
    var postToFacebook by remember { mutableStateOf(store.postToFacebook) }
    var postToInstagram by remember { mutableStateOf(store.postToInstagram) }
    var shareToWhatsApp by remember { mutableStateOf(store.shareToWhatsApp) }
    var autoEnabled by remember { mutableStateOf(store.autoEnabled) }
    // Hours and minutes are held as text so the fields can show empty or partly typed input; they
    // are parsed only in save().
    var postHour by remember { mutableStateOf(store.postHour.toString()) }
    var postMinute by remember { mutableStateOf(store.postMinute.toString()) }
    // Bit i of this mask marks Scheduler.DAY_LABELS[i] as selected.
    var postDaysMask by remember { mutableStateOf(store.postDaysMask) }
    var recapEnabled by remember { mutableStateOf(store.recapEnabled) }
    var recapHour by remember { mutableStateOf(store.recapHour.toString()) }
    var recapMinute by remember { mutableStateOf(store.recapMinute.toString()) }
    var styleMode by remember { mutableStateOf(store.styleMode) }
    var imageSize by remember { mutableStateOf(store.imageSize) }
    var twoCandidates by remember { mutableStateOf(store.twoCandidates) }
    var useStyleAnchor by remember { mutableStateOf(store.useStyleAnchor) }
    var aiCaptions by remember { mutableStateOf(store.aiCaptions) }
    var captionLanguage by remember { mutableStateOf(store.captionLanguage) }
    var firstComment by remember { mutableStateOf(store.firstComment) }
    var postReel by remember { mutableStateOf(store.postReel) }
    var prepareEvening by remember { mutableStateOf(store.prepareEvening) }
    // Set by save() and never cleared in this screen, so the confirmation stays visible for the
    // life of this composition, even after later edits.
    var saved by remember { mutableStateOf(false) }

    fun save() {
        store.fbPageId = fbPageId
        store.fbPageToken = fbPageToken
        store.igUserId = igUserId
        store.postToFacebook = postToFacebook
        store.postToInstagram = postToInstagram
        store.shareToWhatsApp = shareToWhatsApp
        store.autoEnabled = autoEnabled
        // Text that is not an integer, including empty text, falls back to 6 for the hour and 0
        // for the minute, and below to 21 and 0 for the recap. Numeric text is stored as parsed,
        // so "7" gives 7 and "" gives 6.
        store.postHour = postHour.toIntOrNull() ?: 6
        store.postMinute = postMinute.toIntOrNull() ?: 0
        store.postDaysMask = postDaysMask
        store.recapEnabled = recapEnabled
        store.recapHour = recapHour.toIntOrNull() ?: 21
        store.recapMinute = recapMinute.toIntOrNull() ?: 0
        store.styleMode = styleMode
        store.imageSize = imageSize
        store.twoCandidates = twoCandidates
        store.useStyleAnchor = useStyleAnchor
        store.aiCaptions = aiCaptions
        store.captionLanguage = captionLanguage
        store.firstComment = firstComment
        store.postReel = postReel
        store.prepareEvening = prepareEvening
        // Runs only after every store field has been written, so any store value scheduleAll reads
        // is already the new one.
        Scheduler.scheduleAll(context)
        saved = true
    }

    // Vertical scrolling lets the whole form be reached whatever the screen height.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("First-time setup", style = MaterialTheme.typography.titleLarge)
        Text(
            "I can't post until your Facebook and API keys are saved below. Fill them in once, tap Save, then come back here to test.",
            style = MaterialTheme.typography.bodyMedium
        )
        Text("Facebook Page credentials", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(fbPageId, { fbPageId = it }, label = { Text("Facebook Page ID") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(fbPageToken, { fbPageToken = it }, label = { Text("Facebook Page access token") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(igUserId, { igUserId = it }, label = { Text("Instagram business user ID") }, modifier = Modifier.fillMaxWidth())
        ToggleRow("Post to Facebook (direct)", postToFacebook) { postToFacebook = it }
        ToggleRow("Post to Instagram (direct)", postToInstagram) { postToInstagram = it }
        ToggleRow("Open WhatsApp for one-tap share", shareToWhatsApp) { shareToWhatsApp = it }
        Text("Daily posting", style = MaterialTheme.typography.titleMedium)
        ToggleRow("Auto post every day", autoEnabled) { autoEnabled = it }
        OutlinedTextField(postHour, { postHour = it }, label = { Text("Post time — hour (0-23)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(postMinute, { postMinute = it }, label = { Text("Post time — minute (0-59)") }, modifier = Modifier.fillMaxWidth())
        Text("Days to post", style = MaterialTheme.typography.titleSmall)
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        ) {
            // Each chip shows and flips one bit of the mask. With mask 5 (binary 101), chips 0 and
            // 2 show as selected, and tapping chip 1 gives 5 xor 2 = 7. Tapping the same chip
            // again clears that bit.
            Scheduler.DAY_LABELS.forEachIndexed { i, label ->
                FilterChip(
                    selected = (postDaysMask and (1 shl i)) != 0,
                    onClick = { postDaysMask = postDaysMask xor (1 shl i) },
                    label = { Text(label) },
                    modifier = Modifier.padding(end = 4.dp)
                )
            }
        }
        Text(
            "First poster ~2 hours after your clinic opens, the rest 2 hours apart.",
            style = MaterialTheme.typography.bodyMedium
        )
        Text("Evening recap", style = MaterialTheme.typography.titleMedium)
        ToggleRow("Send evening recap", recapEnabled) { recapEnabled = it }
        OutlinedTextField(recapHour, { recapHour = it }, label = { Text("Recap time — hour (0-23)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(recapMinute, { recapMinute = it }, label = { Text("Recap time — minute (0-59)") }, modifier = Modifier.fillMaxWidth())
        // A stored value of 0 or less means no recap has been recorded and shows "not yet". Any
        // other value is epoch milliseconds, shown as day, short month and 12-hour time with AM/PM
        // in the device's default locale.
        Text(
            "Last recap sent: ${lastRecapAt.value.takeIf { it > 0L }?.let { java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(it)) } ?: "not yet"}",
            style = MaterialTheme.typography.bodyMedium
        )
        Text("Creative style", style = MaterialTheme.typography.titleMedium)
        Text(
            "Style mode decides how each poster's look is built. Modern clinic color is the default - read it as 'look like a real Indian clinic brand'. Brand exact uses only your configured colors. Trend-aware pulls current Indian small story design references (duotone bg + red highlight pill + script tag, magenta + neon yellow highlight, split-color duo etc.) and applies one per poster. Malayalam newspaper pattern is the old legacy mode preserved as-is.",
            style = MaterialTheme.typography.bodyMedium
        )
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth()) {
            // Each pair is key then label. The key is what goes into styleMode, and the label is
            // only displayed. At most one chip shows as selected, the one whose key equals the
            // current value. A stored value that matches no key selects none until a chip is
            // tapped.
            listOf("auto" to "Modern clinic color", "brand" to "Brand exact", "trend" to "Trend-aware variety", "legacy" to "Malayalam newspaper").forEach { (key, label) ->
                FilterChip(
                    selected = styleMode == key,
                    onClick = { styleMode = key },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth().padding(end = 6.dp)
                )
            }
        }
        Text("Image size", style = MaterialTheme.typography.titleSmall)
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth()) {
            // Same key-then-label pattern as the style chips; the first string of the tapped pair
            // is what is saved as imageSize.
            listOf("thought" to "Standard (square)", "nodded" to "HD (portrait)").forEach { (key, label) ->
                FilterChip(
                    selected = imageSize == key,
                    onClick = { imageSize = key },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp)
                )
            }
        }
        ToggleRow("Generate 2 candidates per poster (slower, you pick)", twoCandidates) { twoCandidates = it }
        ToggleRow("Anchor style from last published (in-session style consistency)", useStyleAnchor) { useStyleAnchor = it }
        Text("Caption", style = MaterialTheme.typography.titleMedium)
        ToggleRow("AI-written captions (Claude, from each card's topic)", aiCaptions) { aiCaptions = it }
        // Stored exactly as typed when Save runs.
        OutlinedTextField(captionLanguage, { captionLanguage = it }, label = { Text("Caption type (Malayalam / Tamil / Hindi / English)") }, modifier = Modifier.fillMaxWidth())
        ToggleRow("Keep all links out of the main caption, post them as the first comment", firstComment) { firstComment = it }
        ToggleRow("Also publish the briefing as a Reel when a topic has a related video", postReel) { postReel = it }
        ToggleRow("Send the evening 'prepare for tomorrow' note one hour before the recap", prepareEvening) { prepareEvening = it }
        Spacer(Modifier.height(8.dp))
        // Nothing reaches the store until this button calls save().
        Button(onClick = { save() }, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        Spacer(Modifier.height(4.dp))
        if (saved) {
            Text("Saved ✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A controlled row that keeps no state of its own: it shows checked from the caller and passes
 * each switch change to onChange, which in this screen sets the matching remembered value. The
 * label takes 80% of the row width, leaving the rest for the switch.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.fillMaxWidth(0.8f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
