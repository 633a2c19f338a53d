package com.example.media

import android.content.Context

object PosterCacheWarmer {

    /**
     * Takes the poster URLs of [movies] for [loadMoviePoster] and starts downloading their
     * posters in list order, skipping those already cached.
     */
    fun warmPriority(context: Context, movies: List<Movie>) {
        rememberPosterUrls(movies)
        movies.forEach { movie ->
            if (movie.posterUrl != null && cachedMoviePoster(movie.id) == null) {
                fetchMoviePoster(movie.id) { }
            }
        }
    }
}
