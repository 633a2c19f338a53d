package com.example.media

/**
 * Catalog summary: total count, special-category flags and per-genre counts.
 */
data class MovieCatalogMeta(
    val total: Int,
    val hasContinue: Boolean,
    val hasRewatch: Boolean,
    val hasOverig: Boolean,
    val genres: List<MovieGenreCount>,
)
