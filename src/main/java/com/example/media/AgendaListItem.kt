/*
 * Rows of the agenda list built by AgendaHelper: day or month headers, and events flagged to show
 * a date in their time.
 */
package com.example.media

sealed class AgendaListItem {
    data class DayHeader(
        val dayStartMillis: Long,
        val label: String,
        val isToday: Boolean
    ) : AgendaListItem()

    data class MonthHeader(
        val monthStartMillis: Long,
        val label: String,
        val isCurrentMonth: Boolean
    ) : AgendaListItem()

    data class EventItem(
        val event: CalendarEvent,
        val showDateInTime: Boolean
    ) : AgendaListItem()
}
