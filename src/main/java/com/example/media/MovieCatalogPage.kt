/*
 * Holds one page of a movie catalog listing: its movies, the total count, the page number, the
 * page count and optional metadata.
 */
package com.example.media

data class MovieCatalogPage(
    val movies: List<Movie>,
    val total: Int,
    val page: Int,
    val pages: Int,
    val meta: MovieCatalogMeta?,
)
