/*
 * Renders a scrollable run-history screen that reads the log text from Settings once and shows it
 * in a monospaced card, or a hint message when the log has no visible text.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvivan.poster.data.Settings

// Shows the stored run log, read once from settings.
@Composable
fun HistoryScreen() {
    val context = LocalContext.current
    // remember has no keys, so the log is read only when this screen enters composition; entries
    // written while it stays on screen appear only after it is left and reopened.
    val log = remember { Settings(context).log }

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
