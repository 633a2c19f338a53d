/*
 * Turns a movie's free-form genre text into a list of canonical genre labels and formats them for
 * display. parseGenres splits the raw text on separators and passes each piece through normalize.
 * normalize maps known spellings through the alias table and otherwise capitalizes the piece.
 * formatLabel joins the resulting labels, and formatMeta puts the year in front of them. The
 * object holds no mutable state.
 */
package com.example.media

import java.util.Locale

object MovieGenre {
    /**
     * Keys are lowercase with single spaces, matching the key that normalize builds. Several
     * spellings map to one label, so they collapse to the same entry when deduplicated.
     */
    private val aliases = mapOf(
        "action" to "Actie",
        "actie" to "Actie",
        "adventure" to "Avontuur",
        "avontuur" to "Avontuur",
        "animation" to "Animatie",
        "animatie" to "Animatie",
        "comedy" to "Komedie",
        "komedie" to "Komedie",
        "crime" to "Misdaad",
        "misdaad" to "Misdaad",
        "documentary" to "Documentaire",
        "documentaire" to "Documentaire",
        "drama" to "Drama",
        "family" to "Familie",
        "familie" to "Familie",
        "fantasy" to "Fantasy",
        "history" to "Historisch",
        "historical" to "Historisch",
        "historisch" to "Historisch",
        "horror" to "Horror",
        "music" to "Muziek",
        "muziek" to "Muziek",
        "mystery" to "Mystery",
        "romance" to "Romantiek",
        "romantiek" to "Romantiek",
        "science fiction" to "Sci-Fi",
        "sci-fi" to "Sci-Fi",
        "sci fi" to "Sci-Fi",
        "sciencefiction" to "Sci-Fi",
        "scifi" to "Sci-Fi",
        "thriller" to "Thriller",
        "war" to "Oorlog",
        "oorlog" to "Oorlog",
        "western" to "Western",
        "kids" to "Kinderen",
        "kinderen" to "Kinderen",
        "children" to "Kinderen",
        "biographical" to "Biografie",
        "biography" to "Biografie",
        "biografie" to "Biografie",
        "sport" to "Sport",
        "sports" to "Sport",
    )

    fun normalize(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        // Example: "  Science   Fiction " becomes the key "science fiction", which the table maps
        // to "Sci-Fi".
        val key = value.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
        aliases[key]?.let { return it }
        // Unknown genres keep their trimmed text with only the first letter upper-cased, so "noir"
        // gives "Noir" and inner spacing is left as written.
        return value.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
        }
    }

    fun parseGenres(movie: Movie): List<String> {
        val raw = movie.genre.orEmpty()
        if (raw.isBlank()) return emptyList()
        // Deduplication runs after normalization, so "Action|actie" yields just ["Actie"], kept in
        // first-seen order.
        val seen = linkedSetOf<String>()
        val result = mutableListOf<String>()
        raw.split('|', ',', ';', '/').forEach { part ->
            val label = normalize(part)
            // Empty pieces, as from "a,,b" or a trailing separator, normalize to "" and are
            // dropped.
            if (label.isNotEmpty() && seen.add(label)) result.add(label)
        }
        return result
    }

    /** Korte labelweergave: genres gescheiden door " · ". */
    fun formatLabel(movie: Movie): String =
        parseGenres(movie).joinToString(" · ")

    /** Jaar + genres voor metadata-rij. */
    fun formatMeta(movie: Movie): String {
        val parts = mutableListOf<String>()
        movie.year?.let { parts.add(it.toString()) }
        val genres = formatLabel(movie)
        if (genres.isNotEmpty()) parts.add(genres)
        // Year 2019 with genre "drama,comedy" gives "2019 · Drama · Komedie"; with neither a year
        // nor genres, the result is an empty string.
        return parts.joinToString(" · ")
    }
}
