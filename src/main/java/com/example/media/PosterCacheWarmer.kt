package com.example.media

import android.content.Context

object PosterCacheWarmer {

    /**
     * Takes the poster URLs of [movies] for [loadMoviePoster] and starts downloading their grid
     * posters in list order, skipping those already cached.
     */
    fun warmPriority(context: Context, movies: List<Movie>) {
        rememberPosterUrls(movies)
        val density = context.resources.displayMetrics.density
        movies.forEach { movie ->
            if (movie.posterUrl != null && cachedMoviePoster(movie.id, PosterSlot.CARD) == null) {
                fetchMoviePoster(movie.id, PosterSlot.CARD, density) { }
            }
        }
    }
}
