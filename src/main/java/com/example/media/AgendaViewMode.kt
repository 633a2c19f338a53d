/*
 * Agenda spans: a Monday-based week, a calendar month or year.
 */
package com.example.media

enum class AgendaViewMode { WEEK, MONTH, YEAR }
