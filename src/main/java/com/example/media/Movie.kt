/*
 * Serializable movie record with helpers that decide whether the movie can be streamed and which
 * genre tags to show.
 */
package com.example.media

import java.io.Serializable
import java.util.Locale

data class Movie(
    val id: Int,
    val title: String,
    val year: Int?,
    val genre: String?,
    val description: String?,
    val posterUrl: String?,
    val rating: Double? = null,
    val hlsPath: String? = null,
    val conversionStatus: String? = null,
    val hasSubtitle: Boolean = false,
    val isKidsMovie: Boolean = false,
) : Serializable {
    fun canStream(): Boolean {
        // Streaming needs an HLS path and a finished or absent conversion status. For example, "
        // Done " becomes "done" and passes, while "processing" fails.
        if (hlsPath.isNullOrBlank()) return false
        val status = conversionStatus?.trim()?.lowercase(Locale.US).orEmpty()
        if (status.isEmpty()) return true
        return status == "done" || status == "completed" || status == "ready"
    }

    /**
     * Falls back to the single tag "Algemeen" when parsing yields no genres.
     */
    fun genreTags(): List<String> = MovieGenre.parseGenres(this).ifEmpty { listOf("Algemeen") }
}
