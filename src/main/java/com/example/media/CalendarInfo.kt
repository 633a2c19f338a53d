/*
 * Immutable pair of a calendar URL and display name, equal when both match.
 */
package com.example.media

data class CalendarInfo(
    val url: String,
    val displayName: String
)
