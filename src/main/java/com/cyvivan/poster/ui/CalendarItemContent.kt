/*
 * Renders one upcoming calendar entry as a card in a lazy list. invoke reads the entry and date at
 * the given index and shows the title, the formatted date, a relative-day label and the campaign
 * when there is one. Generating proposals goes to the view model and is turned off while it
 * reports busy. Editing writes an EditTarget into the shared editing state, using the entry's
 * position in entries.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.CalendarEntry
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** One calendar entry card with its "generate proposals" and "edit" buttons. */
internal class CalendarItemContent(
    /** Upcoming entries paired with their dates. */
    private val items: List<Pair<CalendarEntry, LocalDate>>,
    private val today: LocalDate,
    private val formatter: DateTimeFormatter,
    private val vm: MainViewModel,
    private val entries: SnapshotStateList<CalendarEntry>,
    private val editing: MutableState<EditTarget?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items. The date comes from the pair, not from the entry itself.
        val (entry, date) = items[index]
        // Counts whole days from today to the date, and is negative for past dates. For example,
        // today 3 May and a date of 5 May give 2.
        val daysUntil = ChronoUnit.DAYS.between(today, date)
        Card(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    entry.title,
                    fontWeight = FontWeight.Bold,
                )
                // The campaign is added after a separator only when it is non-null, otherwise
                // nothing is added.
                Text(
                    "${date.format(formatter)} · ${whenLabel(daysUntil)}" +
                        (entry.campaign?.let { "  ·  $it" } ?: ""),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Turned off while vm.busy is true, so this card cannot start another generate
                    // during that time.
                    OutlinedButton(
                        onClick = { vm.generate(entry, date) },
                        enabled = !vm.busy,
                    ) {
                        Text("Generate proposals")
                    }
                    // indexOf uses equality, so it returns the first equal entry's position, or -1
                    // when no entry in entries matches.
                    TextButton(
                        onClick = { editing.value = EditTarget.from(entries.indexOf(entry), entry) },
                    ) {
                        Text("Edit")
                    }
                }
            }
        }
    }
}
