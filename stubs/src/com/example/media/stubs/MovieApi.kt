// STAND-IN, part of the portal/backend API stand-in (PortalStub.kt): the movie API: catalogue, watch progress, posters, movie requests, push tokens.
package com.example.media.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDate

/** One movie request as the movie API keeps it. */
data class MovieRequestRecord(val username: String, val title: String, val year: Int?, var status: String = "open", val createdAt: String = LocalDate.now().toString())

/** One user's playback position of one movie as the movie API keeps it. */
data class WatchProgressRecord(val movieId: Int, val positionSeconds: Int, val durationSeconds: Int?, val completed: Boolean, val lastWatchedAt: String)

/** The catalogue: stubs/resources/movies/catalogue.json, in its file order. */
val movieCatalogue: List<JsonObject> by lazy {
    PortalStub::class.java.getResourceAsStream("/movies/catalogue.json")!!.reader().use { r ->
        JsonParser.parseReader(r).asJsonArray.map { it.asJsonObject }
    }
}

private val posterPng: ByteArray by lazy {
    PortalStub::class.java.getResourceAsStream("/movies/poster.png")!!.use { it.readBytes() }
}

private fun JsonObject.text(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

private fun genresOf(movie: JsonObject): List<String> =
    movie.text("genre").split(',', '|', ';', '/').map { it.trim() }.filter { it.isNotEmpty() }

private fun isKids(movie: JsonObject): Boolean = movie.get("kids_movie")?.asInt == 1

/**
 * Movie API endpoints: the verified catalogue (paged, searched, kids/regular, by category, with
 * meta), posters, watch progress per user, movie requests and push tokens.
 */
fun PortalStub.installMovies() {
    route("/backend/get_verified_movies.php") { call ->
        val user = sessionUser(call) ?: return@route
        val withPoster = { m: JsonObject ->
            m.deepCopy().apply { addProperty("poster_url", "$baseUrl/backend/movie_poster.php?id=${m.get("id").asInt}") }
        }
        // Without a page the whole catalogue is answered, kids and regular alike.
        if (call.body.get("page") == null && call.query["page"] == null) {
            return@route ok(call, JsonObject().apply { add("movies", JsonArray().apply { movieCatalogue.forEach { add(withPoster(it)) } }) })
        }
        val kids = call.str("kids_mode") == "kids"
        val inMode = movieCatalogue.filter { isKids(it) == kids }
        val q = call.str("q").trim().lowercase()
        val category = call.str("category").ifBlank { "all" }
        val matches = inMode.filter { m ->
            (q.isEmpty() || listOf("title", "genre", "description").any { m.text(it).lowercase().contains(q) }) &&
                when (category) {
                    "all" -> true
                    "__overig__" -> genresOf(m).isEmpty()
                    else -> genresOf(m).any { it.equals(category, ignoreCase = true) }
                }
        }
        val limit = call.str("limit").toIntOrNull()?.takeIf { it > 0 } ?: 36
        val page = (call.str("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        val out = JsonObject()
        out.add("movies", JsonArray().apply { matches.drop((page - 1) * limit).take(limit).forEach { add(withPoster(it)) } })
        out.addProperty("total", matches.size)
        out.addProperty("page", page)
        out.addProperty("pages", (matches.size + limit - 1) / limit)
        if (call.str("include_meta") == "true") {
            // Meta covers the whole kids/regular set, whatever the search or category.
            val ids = inMode.map { it.get("id").asInt }.toSet()
            val progress = watchProgress[user.username].orEmpty().values.filter { it.movieId in ids }
            out.add("meta", JsonObject().apply {
                addProperty("total", inMode.size)
                addProperty("has_continue", progress.any { !it.completed && it.positionSeconds >= 10 })
                addProperty("has_rewatch", progress.any { it.completed })
                addProperty("has_overig", inMode.any { genresOf(it).isEmpty() })
                add("genres", JsonArray().apply {
                    inMode.flatMap { genresOf(it) }.groupingBy { it }.eachCount().toSortedMap().forEach { (g, n) ->
                        add(JsonObject().apply { addProperty("genre", g); addProperty("count", n) })
                    }
                })
            })
        }
        ok(call, out)
    }
    // One placeholder image stands for the poster of every movie in the catalogue.
    route("/backend/movie_poster.php") { call ->
        if (movieCatalogue.none { it.get("id")?.asString == call.str("id") }) return@route send(call.exchange, 404, "text/plain", "not found".toByteArray())
        send(call.exchange, 200, "image/png", posterPng)
    }
    route("/backend/get_movie_watch_progress.php") { call ->
        val user = sessionUser(call) ?: return@route
        val list = JsonArray()
        watchProgress[user.username].orEmpty().values.forEach { list.add(progressJson(it)) }
        ok(call, JsonObject().apply { add("progress", list) })
    }
    route("/backend/save_movie_watch_progress.php") { call ->
        val user = sessionUser(call) ?: return@route
        val movieId = call.str("movie_id").toIntOrNull() ?: 0
        if (movieCatalogue.none { it.get("id").asInt == movieId }) return@route fail(call, "Onbekende film")
        val record = WatchProgressRecord(
            movieId,
            (call.str("position_seconds").toIntOrNull() ?: 0).coerceAtLeast(0),
            call.str("duration_seconds").toIntOrNull(),
            call.str("completed") == "true",
            Instant.now().toString(),
        )
        watchProgress.getOrPut(user.username) { java.util.concurrent.ConcurrentHashMap() }[movieId] = record
        ok(call, JsonObject().apply { add("progress", progressJson(record)) })
    }
    route("/backend/submit_movie_request.php") { call ->
        val user = sessionUser(call) ?: return@route
        val title = call.str("title").trim()
        if (title.isEmpty()) return@route fail(call, "Titel is verplicht")
        val year = call.body.get("year")?.takeIf { !it.isJsonNull }?.asInt
        movieRequests.add(MovieRequestRecord(user.username, title, year))
        ok(call, JsonObject().apply { addProperty("message", "Verzoek ontvangen") })
    }
    route("/backend/get_my_movie_requests.php") { call ->
        val user = sessionUser(call) ?: return@route
        val list = JsonArray()
        movieRequests.filter { it.username == user.username }.asReversed().forEach { r ->
            list.add(JsonObject().apply {
                addProperty("title", r.title)
                addProperty("status", r.status)
                addProperty("created_at", r.createdAt)
            })
        }
        ok(call, JsonObject().apply { add("requests", list) })
    }
    route("/backend/get_open_movie_request_count.php") { call ->
        val user = sessionUser(call) ?: return@route
        if (!user.admin) return@route fail(call, "Alleen voor beheerders")
        ok(call, JsonObject().apply { addProperty("count", movieRequests.count { it.status == "open" }) })
    }
    route("/backend/register_push_token.php") { call ->
        val user = sessionUser(call) ?: return@route
        val token = call.str("token").trim()
        if (token.isEmpty()) return@route fail(call, "Geen token")
        pushTokens[user.username] = token
        ok(call)
    }
}

private fun progressJson(p: WatchProgressRecord) = JsonObject().apply {
    addProperty("movie_id", p.movieId)
    addProperty("position_seconds", p.positionSeconds)
    addProperty("duration_seconds", p.durationSeconds)
    addProperty("completed", p.completed)
    addProperty("last_watched_at", p.lastWatchedAt)
}
