/*
 * Compose screen for editing the poster branding: it reads the hospital config and the optional
 * featured doctor from BrandingStore once, copies each value into its own local state, and writes
 * everything back only when Save is pressed. The logo preview is decoded from the store's custom
 * logo file when there is one, and otherwise from the bundled logo.png asset. A logoVersion
 * counter drives a keyed remember, so replacing, clearing or resetting the logo redraws the
 * preview. Reset everything calls resetAll, reads the store again and overwrites every field.
 */
package com.cyvivan.poster.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.BrandingStore

@Composable
fun BrandingScreen() {
    val context = LocalContext.current
    // The store, config and doctor are each remembered, so they are read once per composition;
    // later store changes reach the fields only through the reset button below.
    val store = remember { BrandingStore(context) }
    val cfg = remember { store.hospitalConfig() }
    // The doctor may be null, so the doctor fields fall back to empty strings.
    val doc = remember { store.doctor() }

    var name by remember { mutableStateOf(cfg.hospitalName) }
    var tagline by remember { mutableStateOf(cfg.tagline) }
    var phone by remember { mutableStateOf(cfg.phone) }
    var address by remember { mutableStateOf(cfg.address) }
    var website by remember { mutableStateOf(cfg.website) }
    var primary by remember { mutableStateOf(cfg.primaryColor) }
    var accent by remember { mutableStateOf(cfg.accentColor) }
    var docName by remember { mutableStateOf(doc?.name ?: "") }
    var docQual by remember { mutableStateOf(doc?.qualifications ?: "") }
    var docSpec by remember { mutableStateOf(doc?.specialty ?: "") }
    // Controls only the confirmation text at the bottom; only the reset button sets it back to
    // false.
    var saved by remember { mutableStateOf(false) }

    // Logo state: bump this to re-decode the preview bitmap after a change.
    var logoVersion by remember { mutableIntStateOf(0) }
    // Keyed on logoVersion, so incrementing it drops the cached bitmap and decodes again. The
    // custom file is tried first; a missing file or a failed decode falls through to the asset,
    // and runCatching turns an asset error into null. If both give null, no image is shown.
    val logoBitmap = remember(logoVersion) {
        val file = store.customLogoFile()
        ((if (file != null) BitmapFactory.decodeFile(file.path) else null)
            ?: runCatching { context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) } }
                .getOrNull())?.asImageBitmap()
    }

    // GetContent hands back a null uri when the user cancels; the counter rises only when saveLogo
    // reports success, so a failed save keeps the current preview.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && store.saveLogo(uri)) logoVersion++
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Branding", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Edit what appears on every poster and caption. Takes effect on the next poster you generate.",
            fontSize = 13.sp)

        Divider()
        Text("Logo", fontWeight = FontWeight.Bold)
        if (logoBitmap != null) {
            Image(logoBitmap, contentDescription = "Current logo",
                modifier = Modifier.height(72.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The MIME filter limits the system picker to images.
            Button(onClick = { picker.launch("image/*") }) { Text("Replace logo") }
            // Clears the stored logo, then bumps the counter so the preview decodes again and
            // falls back to the asset.
            OutlinedButton(onClick = { store.clearLogo(); logoVersion++ }) { Text("Reset to default") }
        }

        Divider()
        Text("Brand", fontWeight = FontWeight.Bold)
        Field("Brand name", name) { name = it }
        Field("Tagline", tagline) { tagline = it }

        Divider()
        Text("Contact (shown in footer + caption)", fontWeight = FontWeight.Bold)
        Field("Phone", phone) { phone = it }
        Field("Address", address) { address = it }
        Field("Website", website) { website = it }

        Divider()
        Text("Brand colours (#RRGGBB)", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Colour text goes to the store exactly as typed; this screen does not check it
            // against #RRGGBB.
            OutlinedTextField(value = primary, onValueChange = { primary = it },
                label = { Text("Primary") }, modifier = Modifier.fillMaxWidth(0.5f), singleLine = true)
            OutlinedTextField(value = accent, onValueChange = { accent = it },
                label = { Text("Accent") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }

        Divider()
        Text("Featured doctor (leave name blank to hide the card)", fontWeight = FontWeight.Bold)
        Field("Doctor name", docName) { docName = it }
        Field("Qualifications", docQual) { docQual = it }
        Field("Specialty", docSpec) { docSpec = it }

        Divider()
        // All ten values are passed by position, so their order must match the parameter order of
        // save.
        Button(onClick = {
            store.save(name, tagline, phone, address, website, primary, accent,
                docName, docQual, docSpec)
            saved = true
        }, modifier = Modifier.fillMaxWidth()) { Text("Save changes") }

        // resetAll runs before the store is read again, so the fields receive the values it leaves
        // behind. The logo counter is bumped so the preview shows whatever logo the store now
        // holds.
        OutlinedButton(onClick = {
            store.resetAll()
            val fresh = store.hospitalConfig(); val freshDoc = store.doctor()
            name = fresh.hospitalName; tagline = fresh.tagline; phone = fresh.phone
            address = fresh.address; website = fresh.website
            primary = fresh.primaryColor; accent = fresh.accentColor
            docName = freshDoc?.name ?: ""; docQual = freshDoc?.qualifications ?: ""
            docSpec = freshDoc?.specialty ?: ""
            saved = false; logoVersion++
        }, modifier = Modifier.fillMaxWidth()) { Text("Reset everything to defaults") }

        if (saved) {
            Text("Saved. Generate a new poster on the Home tab to see it.", fontSize = 13.sp)
        }
    }
}

/**
 * Single-line, full-width text field whose value and updates are held by the caller.
 */
@Composable
private fun Field(label: String, value: String, onValue: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onValue,
        label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
}
