/*
 * Immutable record of one calendar event; data class equality compares all nine fields.
 */
package com.example.media

data class CalendarEvent(
    val href: String,
    val uid: String,
    val etag: String,
    val title: String,
    val description: String,
    val location: String,
    val startMillis: Long,
    val endMillis: Long,
    val allDay: Boolean
)
