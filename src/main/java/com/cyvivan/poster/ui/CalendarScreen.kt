/*
 * Keeps the calendar entries in a Compose state list that is loaded once from CalendarStore, and
 * shows them ordered by each entry's next date counted from today. The Add button and each row's
 * Edit set an EditTarget in shared state, and the dialog appears while that state is non-null.
 * Save or Remove in the dialog changes the list in place, writes the whole list back to the store
 * and clears the target. Reset asks the store to drop customisations and reloads the list from it.
 * The dialog allows saving only when the date is a valid MM-DD and the title is not blank.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.CalendarEntry
import com.cyvivan.poster.data.CalendarStore
import com.cyvivan.poster.data.OccasionPicker
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Occasions calendar.
 *
 * Lists the stored occasions ordered by their next date. A row can be edited, a custom day
 * can be added, and a customised list can be reset to the defaults. Every change is saved
 * to [CalendarStore].
 */
@Composable
fun CalendarScreen(vm: MainViewModel) {
    val context = LocalContext.current
    // Remembered, so every recomposition uses the same store instance.
    val store = remember { CalendarStore(context) }

    // Filled from the store only on first composition, so later store changes reach the screen
    // only through this list; that is why Reset refills it by hand.
    val entries = remember { mutableStateListOf<CalendarEntry>().apply { addAll(store.entries()) } }
    // Kept as a state object, not only as a delegate, so it can be handed to the row content,
    // which sets it; the delegate on the next line reads and writes the same state.
    val targetState = remember { mutableStateOf<EditTarget?>(null) }
    var target by targetState
    // Captured once, so every sort key and day count here uses the same date.
    val today = remember { OccasionPicker.todayIst() }
    val fmt = remember { DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH) }

    // Upcoming first, by the next occurrence of each day.
    val sorted = entries.map { e -> e to OccasionPicker.nextOccurrence(e.monthDay, today) }
        .sortedBy { it.second }

    // Each row is a card with "Generate proposals" and "Edit"; Edit opens the dialog through
    // targetState.
    val content = CalendarItemContent(sorted, today, fmt, vm, entries, targetState)

    // Writes a copy of the full list, after each save or delete.
    fun persist() = store.save(entries.toList())

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Occasions", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${entries.size} days · tap Edit to change, Add for a custom day",
                    fontSize = 12.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Reset is offered only when the store reports customised entries; after the reset
                // the list is cleared and refilled so the rows match the defaults.
                if (store.isCustomized()) {
                    TextButton(onClick = {
                        store.resetToDefaults()
                        entries.clear()
                        entries.addAll(store.entries())
                    }) { Text("Reset") }
                }
                // Opens the dialog with an empty target; onSave below treats a negative index as a
                // new entry.
                Button(onClick = { target = EditTarget.blank() }) { Text("+ Add") }
            }
        }

        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // Rows are built by position in the sorted list, not by position in entries.
            items(sorted.size) { i -> content.invoke(this, i) }
        }
    }

    // The dialog exists only while a target is set; each callback clears the target to close it.
    target?.let { t ->
        EditOccasionDialog(
            target = t,
            onSave = { entry ->
                if (t.index < 0) {
                    // A negative index appends. An index at or past the list size changes nothing,
                    // for example index 3 with 3 entries, but the list is still saved and the
                    // dialog still closes.
                    entries.add(entry)
                } else if (t.index < entries.size) {
                    entries[t.index] = entry
                }
                persist()
                target = null
            },
            onDelete = {
                if (t.index in entries.indices) entries.removeAt(t.index)
                persist()
                target = null
            },
            onDismiss = { target = null },
        )
    }
}

/**
 * Example: 0 gives "today", 1 gives "tomorrow", and 5 gives "in 5 days".
 */
internal fun whenLabel(days: Long): String = when (days) {
    0L -> "today"
    1L -> "tomorrow"
    else -> "in $days days"
}

@Composable
private fun EditOccasionDialog(
    target: EditTarget,
    onSave: (CalendarEntry) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // These fields take the target's values only when the dialog enters composition; since the
    // dialog leaves composition whenever the target is cleared, each opening starts from fresh
    // values.
    val monthDay = remember { mutableStateOf(target.monthDay) }
    val title = remember { mutableStateOf(target.title) }
    val message = remember { mutableStateOf(target.message) }
    val campaign = remember { mutableStateOf(target.campaign) }
    val promptExtra = remember { mutableStateOf(target.promptExtra) }

    // The trimmed text must be two-digit month 01–12, a dash, then two-digit day 01–31. Day and
    // month are not checked against each other, so "02-30" passes, while "8-15" fails because the
    // month lacks a leading zero.
    val mdValid = monthDay.value.trim().matches(Regex("^(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])$"))
    // Only the date and title are required; message, campaign and image direction may be empty.
    val canSave = mdValid && title.value.isNotBlank()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (target.index < 0) "Add custom day" else "Edit occasion") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Marked as an error whenever the date does not match, including while it is
                // empty.
                OutlinedTextField(
                    value = monthDay.value, onValueChange = { monthDay.value = it },
                    label = { Text("Date (MM-DD, e.g. 08-15)") },
                    singleLine = true, isError = !mdValid,
                )
                OutlinedTextField(
                    value = title.value, onValueChange = { title.value = it },
                    label = { Text("Title") }, singleLine = true,
                )
                OutlinedTextField(
                    value = message.value, onValueChange = { message.value = it },
                    label = { Text("Its meaning / the message behind it") },
                )
                OutlinedTextField(
                    value = campaign.value, onValueChange = { campaign.value = it },
                    label = { Text("Campaign (picture + icon)") }, singleLine = true,
                )
                Text(
                    "Campaign controls the picture + icon, e.g. cardiology, diabetes-camp, " +
                        "yoga, festival-diwali. Leave blank for a generic medical look.",
                    fontSize = 11.sp,
                )
                OutlinedTextField(
                    value = promptExtra.value, onValueChange = { promptExtra.value = it },
                    label = { Text("Image direction for this day (optional)") },
                )
                Text(
                    "Extra direction for this day's image only, e.g. " +
                        "\"show a senior doctor being honoured with flowers\".",
                    fontSize = 11.sp,
                )
            }
        },
        confirmButton = {
            EditOccasionSaveButton(onSave, canSave, title, message, monthDay, campaign, promptExtra)
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Remove is shown only for an existing entry, because a new one has nothing stored
                // to delete.
                if (target.index >= 0) TextButton(onClick = onDelete) { Text("Remove") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}
