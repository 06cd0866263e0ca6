/*
 * Turns the dialog's text fields into a trimmed calendar entry and passes it to onSave when Save
 * is clicked, with the button enabled only while canSave is true.
 */
package com.cyvivan.poster.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyvivan.poster.data.CalendarEntry

@Composable
internal fun EditOccasionSaveButton(
    onSave: (CalendarEntry) -> Unit,
    canSave: Boolean,
    title: MutableState<String>,
    message: MutableState<String>, monthDay: MutableState<String>,
    campaign: MutableState<String>, promptExtra: MutableState<String>,
) {
    // The lambda reads each state's value only when clicked, so it always saves the latest typed
    // text.
    val save = remember(onSave) {
        {
            val t = title.value.trim()
            // Every field is trimmed, and a blank campaign or prompt extra is saved as null, so "
            // " becomes null.
            onSave(
                CalendarEntry(
                    monthDay = monthDay.value.trim(),
                    title = t,
                    // subject is "title - message", or just the title when there is no message
                    subject = if (message.value.isBlank()) t else "$t - ${message.value.trim()}",
                    campaign = campaign.value.trim().ifBlank { null },
                    promptExtra = promptExtra.value.trim()
                        .ifBlank { null },
                )
            )
        }
    }
    TextButton(onClick = save, enabled = canSave) { Text("Save") }
}
