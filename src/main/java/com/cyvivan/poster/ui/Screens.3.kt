/*
 * Builds a scrolling settings form that copies every stored preference into local Compose state,
 * lets the user edit those copies, and writes them back only when Save is pressed. Each field
 * starts from the Settings object on first composition. The Save handler copies each value across
 * and turns the time fields into integers, using defaults when a field does not parse. Only after
 * every field is written does it call Scheduler to apply the daily and recap schedules. The
 * subscription, accounts and support sections are separate composables placed between these
 * controls, and this screen passes them no state.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.gen.PromptBuilder
import com.cyvivan.poster.work.Scheduler
import java.time.DayOfWeek

@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    // remember keeps one Settings instance for as long as the screen stays in composition, so
    // recomposing does not rebuild it and the Save handler writes to the same object the fields
    // were read from.
    val s = remember { Settings(ctx) }
    // Each state holder reads its starting value from s only the first time; later recompositions
    // keep the user's edits rather than reloading stored values.
    var fbPageId by remember { mutableStateOf(s.fbPageId) }
    var fbPageToken by remember { mutableStateOf(s.fbPageToken) }
    var igUserId by remember { mutableStateOf(s.igUserId) }
    var postToFb by remember { mutableStateOf(s.postToFacebook) }
    var postToIg by remember { mutableStateOf(s.postToInstagram) }
    var shareToWa by remember { mutableStateOf(s.shareToWhatsApp) }
    var auto by remember { mutableStateOf(s.autoEnabled) }
    // The hour and minute are held as text so the field can be empty or half-typed while editing;
    // they are parsed into numbers only on Save.
    var hour by remember { mutableStateOf(s.postHour.toString()) }
    var minute by remember { mutableStateOf(s.postMinute.toString()) }
    var daysMask by remember { mutableStateOf(s.postDaysMask) }
    var recap by remember { mutableStateOf(s.recapEnabled) }
    var recapHour by remember { mutableStateOf(s.recapHour.toString()) }
    var recapMinute by remember { mutableStateOf(s.recapMinute.toString()) }
    var styleMode by remember { mutableStateOf(s.styleMode) }
    var imageSize by remember { mutableStateOf(s.imageSize) }
    var twoCandidates by remember { mutableStateOf(s.twoCandidates) }
    var useAnchor by remember { mutableStateOf(s.useStyleAnchor) }
    var aiCaptions by remember { mutableStateOf(s.aiCaptions) }
    var captionLang by remember { mutableStateOf(s.captionLanguage) }
    var prefFirstComment by remember { mutableStateOf(s.firstComment) }
    var prefReel by remember { mutableStateOf(s.postReel) }
    var prefEvening by remember { mutableStateOf(s.prepareEvening) }
    // Becomes true after the first Save and is never reset here, so the status line stays visible
    // from then on.
    var saved by remember { mutableStateOf(false) }

    // The form is taller than most screens, so the column scrolls vertically.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Settings", fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // Composed with no arguments, so nothing in it is written by this screen's Save button.
        SubscriptionSection()

        Divider()
        Text("Facebook Page", fontWeight = FontWeight.Bold)
        OutlinedTextField(fbPageId, { fbPageId = it }, label = { Text("Page ID") }, modifier = Modifier.fillMaxWidth())
        // The token is masked on screen only; the plain text is what gets stored in s.fbPageToken.
        OutlinedTextField(
            fbPageToken, { fbPageToken = it }, label = { Text("Page access token") },
            modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation()
        )

        Divider()
        Text("Instagram (Business account linked to the Page)", fontWeight = FontWeight.Bold)
        OutlinedTextField(igUserId, { igUserId = it }, label = { Text("IG user ID") }, modifier = Modifier.fillMaxWidth())
        Text("Instagram uses the same Page token. Leave the ID blank to skip Instagram.", fontSize = 12.sp)

        Divider()
        AccountsSection()

        Divider()
        Text("Image generation", fontWeight = FontWeight.Bold)
        Text("Style", fontSize = 12.sp)
        // This row scrolls sideways because there may be more style chips than fit across the
        // screen.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A chip shows as selected when its key equals styleMode, and a click stores that key.
            // If the stored value matches no key, no chip is highlighted, but the value is still
            // saved unchanged.
            PromptBuilder.STYLE_MODE_LABELS.forEach { (key, label) ->
                FilterChip(selected = styleMode == key, onClick = { styleMode = key }, label = { Text(label) })
            }
        }
        Text("Resolution (higher = sharper, slower)", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The chip text is the value that gets stored, so the setting holds strings like "2K".
            for (size in listOf("1K", "2K", "4K")) {
                FilterChip(selected = imageSize == size, onClick = { imageSize = size }, label = { Text(size) })
            }
        }
        ToggleRow("Generate 2 options to pick from", twoCandidates) { twoCandidates = it }
        Text("Uses two generations per run; the daily automation always generates one.", fontSize = 11.sp)
        ToggleRow("Keep a consistent visual style", useAnchor) { useAnchor = it }
        Text("Sends the campaign's last poster background as a style reference.", fontSize = 11.sp)

        Divider()
        Text("Caption", fontWeight = FontWeight.Bold)
        ToggleRow("AI-written captions", aiCaptions) { aiCaptions = it }
        Text("Occasion-specific captions with a daily health tip. Falls back to templates if offline.", fontSize = 11.sp)
        Text("Language", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The stored value is the lower-case key, while the chip shows a label that can differ
            // from it, such as the Devanagari text for "hindi".
            for ((key, label) in listOf("english" to "English", "hindi" to "हिन्दी", "hinglish" to "Hinglish")) {
                FilterChip(selected = captionLang == key, onClick = { captionLang = key }, label = { Text(label) })
            }
        }

        Divider()
        Text("Channels", fontWeight = FontWeight.Bold)
        ToggleRow("Post to Facebook", postToFb) { postToFb = it }
        ToggleRow("Post to Instagram", postToIg) { postToIg = it }
        ToggleRow("Offer WhatsApp share", shareToWa) { shareToWa = it }
        ToggleRow("Auto first comment (phone + address)", prefFirstComment) { prefFirstComment = it }
        ToggleRow("Also post as a short video (more reach)", prefReel) { prefReel = it }
        Text("Renders the poster into a 6-second zoom video and posts it to the Page as well.", fontSize = 11.sp)

        Divider()
        Text("Daily automation (IST)", fontWeight = FontWeight.Bold)
        ToggleRow("Run automatically every day", auto) { auto = it }
        ToggleRow("Prepare tomorrow's poster at 8 PM for review", prefEvening) { prefEvening = it }
        Text(
            "You get an evening notification with the draft; the morning run posts it unless you discard it.",
            fontSize = 11.sp
        )
        // The first field takes half the row width; the second field's fillMaxWidth then fills the
        // space left over.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Non-digits are removed and the text is cut to two characters, so typing "7a5" leaves
            // "75".
            OutlinedTextField(
                hour, { hour = it.filter(Char::isDigit).take(2) },
                label = { Text("Post hour (0-23)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(0.5f)
            )
            OutlinedTextField(
                minute, { minute = it.filter(Char::isDigit).take(2) },
                label = { Text("Minute") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        Text("Post on these days", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The two "T" chips and the two "S" chips are told apart by their DayOfWeek, not by
            // their labels.
            listOf(
                "M" to DayOfWeek.MONDAY, "T" to DayOfWeek.TUESDAY, "W" to DayOfWeek.WEDNESDAY,
                "T" to DayOfWeek.THURSDAY, "F" to DayOfWeek.FRIDAY, "S" to DayOfWeek.SATURDAY,
                "S" to DayOfWeek.SUNDAY
            ).forEach { (label, day) ->
                // Monday is bit 0, Sunday is bit 6
                val bit = 1 shl (day.value - 1)
                // For example, WEDNESDAY has value 3, so its bit is 1 shl 2 = 4. With a mask of 5
                // (Monday and Wednesday), the chip shows as selected, and a click xors the bit to
                // give a mask of 1, leaving only Monday.
                FilterChip(
                    selected = daysMask and bit != 0,
                    onClick = { daysMask = daysMask xor bit },
                    label = { Text(label) }
                )
            }
        }

        Divider()
        Text("Evening engagement recap (IST)", fontWeight = FontWeight.Bold)
        ToggleRow("Pull metrics & notify each evening", recap) { recap = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These use the same filtering as the post time: digits only, at most two characters.
            OutlinedTextField(
                recapHour, { recapHour = it.filter(Char::isDigit).take(2) },
                label = { Text("Hour") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(0.5f)
            )
            OutlinedTextField(
                recapMinute, { recapMinute = it.filter(Char::isDigit).take(2) },
                label = { Text("Minute") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Every preference is written before the two Scheduler calls. A blank or unparseable post
        // time falls back to 6:00, and a blank recap time falls back to 21:00.
        Button(
            onClick = {
                s.fbPageId = fbPageId
                s.fbPageToken = fbPageToken
                s.igUserId = igUserId
                s.postToFacebook = postToFb
                s.postToInstagram = postToIg
                s.shareToWhatsApp = shareToWa
                s.styleMode = styleMode
                s.imageSize = imageSize
                s.twoCandidates = twoCandidates
                s.useStyleAnchor = useAnchor
                s.aiCaptions = aiCaptions
                s.captionLanguage = captionLang
                s.firstComment = prefFirstComment
                s.postReel = prefReel
                s.prepareEvening = prefEvening
                s.postDaysMask = daysMask
                s.recapEnabled = recap
                s.recapHour = recapHour.toIntOrNull() ?: 21
                s.recapMinute = recapMinute.toIntOrNull() ?: 0
                s.autoEnabled = auto
                s.postHour = hour.toIntOrNull() ?: 6
                s.postMinute = minute.toIntOrNull() ?: 0
                Scheduler.apply(ctx)
                Scheduler.applyRecap(ctx)
                saved = true
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Save") }

        // The status line is only built after a Save.
        if (saved) {
            val next = if (auto) {
                // The delay is worked out from the form's current hour and minute, with the same 6
                // and 0 fallbacks. Dividing by 60000 rounds down, so 5,399,999 ms shows as 89 min.
                val ms = Scheduler.nextDelayMillis(hour.toIntOrNull() ?: 6, minute.toIntOrNull() ?: 0)
                "Next run in ~${ms / 60000} min."
            } else "Automation is off."
            Text("Saved. $next", fontSize = 13.sp)
        }

        Divider()
        // Like the other embedded sections, this one is composed independently of the form's
        // state.
        SupportSection()
    }
}
