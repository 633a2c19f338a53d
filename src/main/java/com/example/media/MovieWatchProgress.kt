/*
 * Records how far a movie has been watched: position, optional duration, a completed flag and an
 * optional last-watched time string.
 */
package com.example.media

data class MovieWatchProgress(
    val movieId: Int,
    val positionSeconds: Int,
    val durationSeconds: Int?,
    val completed: Boolean,
    val lastWatchedAt: String?,
)
