/*
 * Pairs a movie with an optional watch fraction for one grid card; null means no progress bar is
 * shown.
 */
package com.example.media

data class MovieGridItem(
    val movie: Movie,
    val watchProgressFraction: Float? = null,
)
