package com.cyvivan.poster.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.random.Random

object OccasionPicker {

    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    fun todayIst(): LocalDate = LocalDate.now(IST)

    /**
     * Resolve a "MM-DD" entry to its next occurrence ON OR AFTER today.
     * If it has already passed this year, roll to next year.
     * Invalid dates (e.g. 02-31) snap to the 1st of the following month.
     */
    fun nextOccurrence(monthDay: String, today: LocalDate): LocalDate {
        // Input must be "MM-DD" digits; anything else throws from here, and parts after the second
        // "-" are ignored.
        val (mm, dd) = monthDay.split("-").map { it.toInt() }
        val year = today.year
        val thisYear = candidateFor(mm, dd, year)
        // Today itself counts as this year's occurrence, so an entry dated today gets daysAway 0
        // rather than rolling a year.
        return if (thisYear.isBefore(today)) candidateFor(mm, dd, year + 1) else thisYear
    }

    private fun candidateFor(mm: Int, dd: Int, year: Int): LocalDate =
        try {
            // Only the day may overflow: Feb 29 in 2025 becomes 2025-03-01, but a month outside
            // 1..12 still throws from the fallback.
            LocalDate.of(year, mm, dd)
        } catch (_: Exception) {
            // Day-of-month out of range for that month (e.g. Feb 31) → snap to 1st of next month.
            LocalDate.of(year, mm, 1).plusMonths(1)
        }

    /** A calendar entry's next occurrence and how many days away it is. */
    data class Upcoming(val entry: CalendarEntry, val date: LocalDate, val daysAway: Long)

    /** Upcoming occurrences (per calendar entry), sorted by date, capped at `limit`. */
    fun getUpcoming(calendar: List<CalendarEntry>, today: LocalDate = todayIst(), limit: Int = 15): List<Upcoming> =
        calendar.map { e ->
            val d = nextOccurrence(e.monthDay, today)
            // Always 0..366, since the date is never before today and at most one year ahead.
            Upcoming(e, d, ChronoUnit.DAYS.between(today, d))
        }.sortedBy { it.date }.take(limit)

    /**
     * Best occasion for "today" given an empty topic. Priority:
     *   1) an entry on today whose campaign is not festival-*
     *   2) a festival-* entry on today
     *   3) random evergreen wellness tip
     *   4) null (if nothing falls on today and there are no tips)
     */
    fun pickAuto(
        calendar: List<CalendarEntry>,
        tips: List<WellnessTip>,
        today: LocalDate = todayIst()
    ): PickedOccasion? {
        // Sorting by date puts today's entries first, so the cap only drops one if more than 400
        // fall on today.
        val dueToday = getUpcoming(calendar, today, limit = 400).filter { it.daysAway == 0L }
        if (dueToday.isNotEmpty()) {
            // false sorts before true, so non-festival entries (including a null campaign) come
            // first; the stable sort keeps calendar order within each group.
            val ordered = dueToday.sortedBy { (it.entry.campaign ?: "").startsWith("festival-") }
            val pick = ordered.first()
            return PickedOccasion(
                title = pick.entry.title,
                subject = pick.entry.subject,
                campaign = pick.entry.campaign,
                date = pick.date,
                promptExtra = pick.entry.promptExtra
            )
        }
        if (tips.isNotEmpty()) {
            // Not seeded, so repeated calls can return different tips.
            val tip = tips[Random.nextInt(tips.size)]
            return PickedOccasion(title = tip.title, subject = tip.subject, campaign = tip.campaign, date = null)
        }
        return null
    }

    /** Build a PickedOccasion from a manually-selected calendar entry + its date. */
    fun pickFor(entry: CalendarEntry, date: LocalDate?): PickedOccasion =
        PickedOccasion(
            title = entry.title,
            subject = entry.subject,
            campaign = entry.campaign,
            date = date,
            promptExtra = entry.promptExtra
        )

    /** Build a synthetic one-off occasion from a free-text topic. Truncate long topics for the strip title. */
    fun pickCustom(topic: String, campaign: String?): PickedOccasion {
        // Result never exceeds 60 characters: an 80-character topic becomes 57 characters plus
        // "...".
        val shortTitle = if (topic.length <= 60) topic else topic.take(57) + "..."
        return PickedOccasion(title = shortTitle, subject = topic, campaign = campaign, date = null)
    }
}
