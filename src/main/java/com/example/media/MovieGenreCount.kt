package com.example.media

/**
 * Pairs a genre label with a count for that genre.
 */
data class MovieGenreCount(
    val genre: String,
    val count: Int,
)
