/*
 * Turns an anchor instant and a view mode into a local-calendar millisecond range, a heading label
 * and a flat agenda list. dateRange computes the bounds that periodLabel and buildListItems both
 * start from. buildListItems emits one header per day for week and month, or one per month for
 * year, each followed by its events sorted by start time. scrollTargetIndex then finds today's or
 * this month's header in that list. Private helpers snap Calendar values to day and month
 * boundaries in the default time zone.
 */
package com.example.media

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AgendaHelper {

    /**
     * Returns inclusive bounds: start is 00:00:00.000 of the first day and end is 23:59:59.999 of
     * the last, so callers compare with <= on both ends.
     */
    fun dateRange(mode: AgendaViewMode, anchorMillis: Long = System.currentTimeMillis()): Pair<Long, Long> {
        val cal = Calendar.getInstance().apply { timeInMillis = anchorMillis }
        return when (mode) {
            AgendaViewMode.WEEK -> {
                // Weeks run Monday to Sunday whatever the locale, and the anchor moves to that
                // week's Monday.
                cal.firstDayOfWeek = Calendar.MONDAY
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                val start = startOfDay(cal)
                // Six days past Monday is Sunday, the last day of the range.
                cal.add(Calendar.DAY_OF_YEAR, 6)
                val end = endOfDay(cal)
                start to end
            }
            AgendaViewMode.MONTH -> {
                cal.set(Calendar.DAY_OF_MONTH, 1)
                val start = startOfDay(cal)
                // getActualMaximum follows the month's real length, for example 29 in a leap
                // February or 30 in April.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                val end = endOfDay(cal)
                start to end
            }
            AgendaViewMode.YEAR -> {
                cal.set(Calendar.DAY_OF_YEAR, 1)
                val start = startOfDay(cal)
                // Day 1 of the year is still set from the step above, so moving to December 31
                // gives the year's last day.
                cal.set(Calendar.MONTH, Calendar.DECEMBER)
                cal.set(Calendar.DAY_OF_MONTH, 31)
                val end = endOfDay(cal)
                start to end
            }
        }
    }

    /**
     * Builds the heading text in the default locale: a day span for weeks, month and year for
     * months, and the year alone for years.
     */
    fun periodLabel(mode: AgendaViewMode, anchorMillis: Long = System.currentTimeMillis()): String {
        val locale = Locale.getDefault()
        val cal = Calendar.getInstance().apply { timeInMillis = anchorMillis }
        return when (mode) {
            AgendaViewMode.WEEK -> {
                val (start, end) = dateRange(mode, anchorMillis)
                val calStart = Calendar.getInstance().apply { timeInMillis = start }
                val calEnd = Calendar.getInstance().apply { timeInMillis = end }
                // The start date shows its year only when the week crosses into a new year, so a
                // late-December to early-January week shows both years.
                val sameYear = calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
                val fmt = SimpleDateFormat("d MMM", locale)
                val fmtFull = SimpleDateFormat("d MMM yyyy", locale)
                if (sameYear) "${fmt.format(Date(start))} – ${fmtFull.format(Date(end))}"
                else "${fmtFull.format(Date(start))} – ${fmtFull.format(Date(end))}"
            }
            AgendaViewMode.MONTH -> {
                SimpleDateFormat("MMMM yyyy", locale).format(Date(anchorMillis))
            }
            AgendaViewMode.YEAR -> {
                SimpleDateFormat("yyyy", locale).format(Date(anchorMillis))
            }
        }
    }

    /**
     * Emits headers for the dateRange period, each followed by the events under it; todayLabel
     * prefixes today's day header.
     */
    fun buildListItems(
        events: List<CalendarEvent>,
        mode: AgendaViewMode,
        todayLabel: String,
        anchorMillis: Long = System.currentTimeMillis()
    ): List<AgendaListItem> {
        val (rangeStart, rangeEnd) = dateRange(mode, anchorMillis)
        // Today comes from the clock, not the anchor, so isToday is set only when the shown period
        // contains the current day.
        val todayStart = startOfDay(System.currentTimeMillis())
        val locale = Locale.getDefault()

        return when (mode) {
            AgendaViewMode.WEEK, AgendaViewMode.MONTH -> {
                val dayFull = SimpleDateFormat("EEEE d MMMM", locale)
                val dayShort = SimpleDateFormat("EEE d MMM", locale)
                val result = mutableListOf<AgendaListItem>()
                var day = rangeStart
                // day is always a local midnight from addDays, so equality with todayStart works,
                // and the loop stops after the range's last day.
                while (day <= rangeEnd) {
                    val isToday = day == todayStart
                    val label = if (isToday) "$todayLabel · ${dayShort.format(Date(day))}"
                    else dayFull.format(Date(day))
                    result.add(AgendaListItem.DayHeader(day, label, isToday))
                    // This is an overlap test, so an event spanning several days is listed under
                    // each of those days.
                    events.filter { eventOnDay(it, day) }
                        .sortedBy { it.startMillis }
                        .forEach { result.add(AgendaListItem.EventItem(it, showDateInTime = false)) }
                    day = addDays(day, 1)
                }
                result
            }
            AgendaViewMode.YEAR -> {
                val monthFmt = SimpleDateFormat("MMMM yyyy", locale)
                val result = mutableListOf<AgendaListItem>()
                // rangeStart is 1 January at midnight; the clone below keeps this calendar on
                // month starts as it advances.
                val monthCal = Calendar.getInstance().apply { timeInMillis = rangeStart }
                val todayMonthCal = Calendar.getInstance()
                // startOfMonth snaps this fresh calendar to midnight on the first of the current
                // month, which matches mStart for that month.
                val todayMonthStart = startOfMonth(todayMonthCal)
                for (m in 0 until 12) {
                    val mStart = monthCal.timeInMillis
                    val isCurrentMonth = mStart == todayMonthStart
                    result.add(
                        AgendaListItem.MonthHeader(
                            mStart,
                            monthFmt.format(Date(mStart)),
                            isCurrentMonth
                        )
                    )
                    // Work on a copy so monthCal stays at the start of the month
                    val mEnd = endOfMonth(monthCal.clone() as Calendar)
                    // Only the start time is checked, so an event running from one month into the
                    // next appears only under the month it begins.
                    events.filter { it.startMillis in mStart..mEnd }
                        .sortedBy { it.startMillis }
                        .forEach { result.add(AgendaListItem.EventItem(it, showDateInTime = true)) }
                    monthCal.add(Calendar.MONTH, 1)
                }
                result
            }
        }
    }

    /**
     * Returns the index the list should open at, or 0 when no suitable header exists, for example
     * when the whole period is in the past.
     */
    fun scrollTargetIndex(items: List<AgendaListItem>, mode: AgendaViewMode): Int {
        val todayStart = startOfDay(System.currentTimeMillis())
        return when (mode) {
            AgendaViewMode.WEEK, AgendaViewMode.MONTH -> {
                val idx = items.indexOfFirst { it is AgendaListItem.DayHeader && it.dayStartMillis == todayStart }
                // Uses today's header first, else the first later day when today is not in the
                // list, else 0.
                if (idx >= 0) idx else items.indexOfFirst { it is AgendaListItem.DayHeader && it.dayStartMillis > todayStart }.takeIf { it >= 0 } ?: 0
            }
            AgendaViewMode.YEAR -> {
                // When the year shown has no current month, falls back to the top.
                items.indexOfFirst { it is AgendaListItem.MonthHeader && it.isCurrentMonth }
                    .takeIf { it >= 0 } ?: 0
            }
        }
    }

    /**
     * Counts the day as the half-open span from dayStart to the next day's start, so an event
     * ending exactly at midnight does not count on the following day: a 22:00–00:00 event shows
     * only on its first day.
     */
    fun eventOnDay(event: CalendarEvent, dayStart: Long): Boolean {
        // The next day's start, so a 23- or 25-hour day at a clock change ends where the next begins.
        val dayEnd = addDays(dayStart, 1) - 1
        return event.startMillis <= dayEnd && event.endMillis > dayStart
    }

    /**
     * All-day events show only the date when showDate is set, or else a fixed label. Timed events
     * show start and end in the default locale: short time, or medium date plus short time when
     * showDate is set.
     */
    fun formatEventTime(event: CalendarEvent, showDate: Boolean): String {
        if (event.allDay) return if (showDate) {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(event.startMillis))
        } else "Hele dag"
        val timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT)
        val fullFmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val startStr = if (showDate) fullFmt.format(Date(event.startMillis))
        else timeFmt.format(Date(event.startMillis))
        val endStr = if (showDate) fullFmt.format(Date(event.endMillis))
        else timeFmt.format(Date(event.endMillis))
        // Identical strings, such as an event that starts and ends in the same minute, collapse to
        // a single value.
        return if (startStr == endStr) startStr else "$startStr – $endStr"
    }

    /**
     * Mutates the passed calendar to midnight of its day and returns that instant.
     */
    private fun startOfDay(cal: Calendar): Long {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun startOfDay(millis: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        return startOfDay(cal)
    }

    /**
     * Mutates cal to the last millisecond of its day.
     */
    private fun endOfDay(cal: Calendar): Long {
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return cal.timeInMillis
    }

    /**
     * Mutates cal, so it is called on a fresh calendar to keep the change from leaking.
     */
    private fun startOfMonth(cal: Calendar): Long {
        cal.set(Calendar.DAY_OF_MONTH, 1)
        return startOfDay(cal)
    }

    /**
     * Mutates cal, which is why buildListItems passes a clone.
     */
    private fun endOfMonth(cal: Calendar): Long {
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return endOfDay(cal)
    }

    /**
     * Adds calendar days rather than 24-hour spans and then snaps to midnight, so the result stays
     * a day start across clock changes.
     */
    private fun addDays(dayStart: Long, days: Int): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = dayStart }
        cal.add(Calendar.DAY_OF_YEAR, days)
        return startOfDay(cal)
    }
}
