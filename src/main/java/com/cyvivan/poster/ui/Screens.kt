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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import android.net.Uri
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.gen.PromptBuilder
import com.cyvivan.poster.work.Scheduler
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.util.Date
import java.util.Locale
import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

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
            // sideways. The width is taken outside the scrolling row, whose content width is unbounded.
            BoxWithConstraints {
                val slideWidth = maxWidth * 0.45f
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    vm.carouselPreviews.forEachIndexed { i, bmp ->
                        Image(bmp, "Slide ${i + 1}", modifier = Modifier.width(slideWidth), contentScale = ContentScale.FillWidth)
                    }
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

/*
 * Shows a paywall card with three paid plans, each button opening its payment link in another app,
 * and a field for the emailed unlock code. The typed code lives only in this composable's local
 * state and goes to the model's unlock call on tap, while the model's busy flag disables that
 * button.
 */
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

/*
 * Builds a scrolling settings form that copies every stored preference into local Compose state,
 * lets the user edit those copies, and writes them back only when Save is pressed. Each field
 * starts from the Settings object on first composition. The Save handler copies each value across
 * and turns the time fields into integers, using defaults when a field does not parse. Only after
 * every field is written does it call Scheduler to apply the daily and recap schedules. The
 * subscription, accounts and support sections are separate composables placed between these
 * controls, and this screen passes them no state.
 */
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

        // Every preference is written before Scheduler.scheduleAll runs. A blank or unparseable post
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
                Scheduler.scheduleAll(ctx)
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

/*
 * Builds the settings form that edits the posting, recap, style and caption options held by
 * Settings. Every field is copied from the store into local Compose state when the screen first
 * composes. Text fields, switches and chips then edit that state in place. The values go back to
 * the store only when Save is tapped, after which Scheduler.scheduleAll runs with the given
 * Context. The last recap time is the only value re-read from the store on its own, on each
 * lifecycle resume. ToggleRow is the shared label-and-switch row used by every boolean option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(store: Settings, context: Context) {
    // Holds the last recap timestamp in milliseconds. The store is read once at first
    // composition, and afterwards only the resume observer below refreshes it.
    val lastRecapAt = remember { mutableStateOf(store.lastRecapAt) }

    // Re-read the last recap time on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, onDispose removes the old observer
    // before a new one is added, and only one observer keeps updating lastRecapAt.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                lastRecapAt.value = store.lastRecapAt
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
        Row(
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
            "Last recap sent: ${lastRecapAt.value.takeIf { it > 0L }?.let { SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date(it)) } ?: "not yet"}",
            style = MaterialTheme.typography.bodyMedium
        )
        Text("Creative style", style = MaterialTheme.typography.titleMedium)
        Text(
            "Style mode decides how each poster's look is built. Modern clinic color is the default - read it as 'look like a real Indian clinic brand'. Brand exact uses only your configured colors. Trend-aware pulls current Indian small story design references (duotone bg + red highlight pill + script tag, magenta + neon yellow highlight, split-color duo etc.) and applies one per poster. Malayalam newspaper pattern is the old legacy mode preserved as-is.",
            style = MaterialTheme.typography.bodyMedium
        )
        Row(Modifier.fillMaxWidth()) {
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
        Row(Modifier.fillMaxWidth()) {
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

/*
 * Renders a scrollable run-history screen that reads the log text from Settings once and shows it
 * in a monospaced card, or a hint message when the log has no visible text.
 */
// Shows the stored run log, read once from settings.
@Composable
fun HistoryScreen() {
    val context = LocalContext.current
    // remember has no keys, so the log is read only when this screen enters composition; entries
    // written while it stays on screen appear only after it is left and reopened.
    val log = remember { Settings(context).getLog() }

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolling area and
    // scrolls with the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("Run history", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // isBlank treats an empty or whitespace-only log as having no runs.
        if (log.isBlank()) {
            Text("No runs yet. Generate a poster or enable daily automation.")
        } else {
            Card(Modifier.fillMaxWidth()) {
                Text(log, modifier = Modifier.padding(12.dp), fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace)
            }
        }
    }
}
