/*
 * Loads the movie catalog and per-movie watch progress from a JSON backend over OkHttp and turns
 * the replies into Movie, MovieCatalogPage and MovieWatchProgress values. Every request goes
 * through postMovies, which wraps HTTP, JSON and success-flag failures in a Result. Ordinary
 * catalog pages are paged by the server. The "__continue__" and "__rewatch__" categories are built
 * on the device instead: server progress is merged with PlaybackProgressStore, matched against a
 * cached full catalog, then filtered and paged locally. The catalog cache is shared state, filled
 * on first successful load and cleared only by invalidateCatalogCache.
 */
package com.example.media

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so catalogCache is shared by every caller in the process.
 */
object MoviesRepository {
    /**
     * Minimum position, in seconds, for an unfinished movie to count as in progress, both for
     * server entries and for locally stored positions.
     */
    private const val PROGRESS_MIN_SECONDS = 10
    /**
     * A getter rather than a stored value, so AppHttp.get() is called again on every request.
     */
    private val client: OkHttpClient get() = AppHttp.get()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Full verified-movie list used only by the progress categories; null means not loaded yet or
     * invalidated.
     */
    private var catalogCache: List<Movie>? = null

    /**
     * The trailing slash is trimmed so the "$baseUrl/backend/..." paths below never get a double
     * slash.
     */
    val baseUrl: String
        get() = AppHttp.host("https://media-host.example").trimEnd('/')

    suspend fun loadMoviesPage(
        sessionId: String,
        page: Int = 1,
        query: String = "",
        kidsMode: String = "regular",
        category: String = "all",
        includeMeta: Boolean = false,
        appContext: Context? = null
    ): Result<MovieCatalogPage> = withContext(Dispatchers.IO) {
        // A blank session fails at once, before any network call.
        if (sessionId.isBlank()) return@withContext Result.failure(IllegalStateException("Geen sessie"))
        // These two category keys are resolved on the device and never sent to the paged API.
        if (category == "__continue__" || category == "__rewatch__") {
            return@withContext loadProgressCategoryPage(
                sessionId = sessionId,
                page = page,
                query = query,
                kidsMode = kidsMode,
                category = category,
                includeMeta = includeMeta,
                appContext = appContext
            )
        }
        loadMoviesPageFromApi(sessionId, page, query, kidsMode, category, includeMeta)
    }

    /**
     * Server- en lokale voortgang samengevoegd, alleen voor de categorieën __continue__ en __rewatch__.
     */
    private suspend fun loadProgressCategoryPage(
        sessionId: String,
        page: Int,
        query: String,
        kidsMode: String,
        category: String,
        includeMeta: Boolean,
        appContext: Context?
    ): Result<MovieCatalogPage> {
        // A failed progress request counts as an empty list, so locally saved positions can still
        // fill "__continue__".
        val serverProgress = fetchWatchProgress(sessionId).getOrElse { emptyList() }
        val progressList = mergeLocalProgress(serverProgress, appContext)
        // Sorting compares lastWatchedAt as plain strings, newest first; entries without a
        // timestamp use "" and so sort last, keeping their merge order because the sort is stable.
        val orderedIds = when (category) {
            "__continue__" -> progressList
                .filter { !it.completed && it.positionSeconds >= PROGRESS_MIN_SECONDS }
                .sortedByDescending { it.lastWatchedAt ?: "" }
                .map { it.movieId }
            "__rewatch__" -> progressList
                .filter { it.completed }
                .sortedByDescending { it.lastWatchedAt ?: "" }
                .map { it.movieId }
            else -> emptyList()
        }

        // Unlike progress, a failed catalog load fails the whole page.
        val catalog = getCatalog(sessionId).getOrElse { return Result.failure(it) }
        val byId = catalog.associateBy { it.id }
        val normalizedQuery = query.trim().lowercase()
        // Progress ids missing from the catalog are dropped, and the progress order is kept; the
        // query matches title, genre or description case-insensitively.
        val filtered = orderedIds
            .mapNotNull { byId[it] }
            .filter { matchesKidsMode(it, kidsMode) }
            .filter { movie ->
                normalizedQuery.isEmpty() ||
                    movie.title.lowercase().contains(normalizedQuery) ||
                    movie.genre?.lowercase()?.contains(normalizedQuery) == true ||
                    movie.description?.lowercase()?.contains(normalizedQuery) == true
            }

        val total = filtered.size
        // Ceiling division: with a PAGE_SIZE of 20, a total of 45 gives (45 + 19) / 20 = 3 pages,
        // and a total of 0 gives 0 pages.
        val pages = if (total > 0) (total + MovieCatalog.PAGE_SIZE - 1) / MovieCatalog.PAGE_SIZE else 0
        // A page of 0 or less is treated as page 1; a page past the end yields an empty list but
        // is still reported as requested.
        val safePage = page.coerceAtLeast(1)
        val start = (safePage - 1) * MovieCatalog.PAGE_SIZE
        val pageItems = filtered.drop(start).take(MovieCatalog.PAGE_SIZE)
        // Meta comes from a separate server call for page 1 of "all"; if that call fails, meta is
        // null and the page still succeeds.
        val meta = if (includeMeta) {
            loadMoviesPageFromApi(sessionId, 1, "", kidsMode, "all", true).getOrNull()?.meta
        } else {
            null
        }
        return Result.success(
            MovieCatalogPage(
                movies = pageItems,
                total = total,
                page = safePage,
                pages = pages,
                meta = meta
            )
        )
    }

    /**
     * Server entries win: a local position is added only for a movie the server has no entry for,
     * and only if it is at least PROGRESS_MIN_SECONDS. The map keeps insertion order, so server
     * entries come before local ones.
     */
    private fun mergeLocalProgress(
        server: List<MovieWatchProgress>,
        appContext: Context?
    ): List<MovieWatchProgress> {
        if (appContext == null) return server
        val map = server.associateBy { it.movieId }.toMutableMap()
        PlaybackProgressStore.getContinueWatchingMovieIds(appContext).forEach { movieId ->
            if (map.containsKey(movieId.toInt())) return@forEach
            // The stored position is in milliseconds; for example 12 500 ms becomes 12 s and
            // qualifies, while 9 999 ms becomes 9 s and is skipped.
            val seconds = (PlaybackProgressStore.getPositionMs(appContext, movieId.toInt()) / 1000L)
                .toInt()
            if (seconds >= PROGRESS_MIN_SECONDS) {
                map[movieId.toInt()] = MovieWatchProgress(
                    movieId = movieId.toInt(),
                    positionSeconds = seconds,
                    durationSeconds = null,
                    completed = false,
                    lastWatchedAt = null
                )
            }
        }
        return map.values.toList()
    }

    /**
     * "kids" shows only kids movies; any other value, including "regular", shows only movies not
     * marked for kids.
     */
    private fun matchesKidsMode(movie: Movie, kidsMode: String): Boolean = when (kidsMode) {
        "kids" -> movie.isKidsMovie
        else -> !movie.isKidsMovie
    }

    private suspend fun loadMoviesPageFromApi(
        sessionId: String,
        page: Int,
        query: String,
        kidsMode: String,
        category: String,
        includeMeta: Boolean
    ): Result<MovieCatalogPage> {
        val url = "$baseUrl/backend/get_verified_movies.php".toHttpUrlOrNull()
            ?: return Result.failure(IllegalStateException("Ongeldige URL"))

        val json = JSONObject()
            .put("session_id", sessionId)
            .put("page", page)
            .put("limit", MovieCatalog.PAGE_SIZE)
            .put("q", query.trim())
            .put("kids_mode", kidsMode)
            .put("category", category)
            .put("include_meta", includeMeta)
            .toString()

        // On success the server's total, page and pages are used; if missing they fall back to the
        // movie count, the requested page and 1.
        val root = postMovies(url, json).getOrElse { return Result.failure(it) }
        val arr = root.optJSONArray("movies") ?: JSONArray()
        val movies = parseMoviesArray(arr)
        return Result.success(
            MovieCatalogPage(
                movies = movies,
                total = root.optInt("total", movies.size),
                page = root.optInt("page", page),
                pages = root.optInt("pages", 1),
                meta = root.optJSONObject("meta")?.let { parseMeta(it) }
            )
        )
    }

    /**
     * Only a successful load is cached, so a failure is retried on the next call.
     */
    private suspend fun getCatalog(sessionId: String): Result<List<Movie>> {
        catalogCache?.let { return Result.success(it) }
        return loadVerifiedMovies(sessionId).also { result ->
            if (result.isSuccess) catalogCache = result.getOrNull()
        }
    }

    /**
     * Must be called for the progress categories to see catalog changes; otherwise the first
     * loaded list is reused.
     */
    fun invalidateCatalogCache() {
        catalogCache = null
    }

    suspend fun fetchWatchProgress(sessionId: String): Result<List<MovieWatchProgress>> =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/backend/get_movie_watch_progress.php".toHttpUrlOrNull()
                ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))

            val json = JSONObject().put("session_id", sessionId).toString()
            postMovies(url, json).map { root ->
                val arr = root.optJSONArray("progress") ?: JSONArray()
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val movieId = o.optInt("movie_id", 0)
                        // Entries with a missing, zero or negative movie_id are skipped.
                        if (movieId <= 0) continue
                        add(
                            MovieWatchProgress(
                                movieId = movieId,
                                positionSeconds = o.optInt("position_seconds", 0),
                                durationSeconds = if (o.has("duration_seconds") && !o.isNull("duration_seconds")) {
                                    o.optInt("duration_seconds")
                                } else null,
                                completed = o.optBoolean("completed", false),
                                lastWatchedAt = o.optString("last_watched_at").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            }
        }

    suspend fun saveWatchProgress(
        sessionId: String,
        movieId: Int,
        positionSeconds: Int,
        durationSeconds: Int?,
        completed: Boolean
    ): Result<MovieWatchProgress> = withContext(Dispatchers.IO) {
        // Invalid input is rejected before any request is built.
        if (sessionId.isBlank() || movieId <= 0) {
            return@withContext Result.failure(IllegalStateException("Ongeldige voortgang"))
        }
        val url = "$baseUrl/backend/save_movie_watch_progress.php".toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))

        val json = JSONObject()
            .put("session_id", sessionId)
            .put("movie_id", movieId)
            .put("position_seconds", positionSeconds.coerceAtLeast(0))
            .put("completed", completed)
            .also { obj ->
                durationSeconds?.takeIf { it > 0 }?.let { obj.put("duration_seconds", it) }
            }
            .toString()

        postMovies(url, json).map { root ->
            val o = root.getJSONObject("progress")
            MovieWatchProgress(
                movieId = o.optInt("movie_id", movieId),
                positionSeconds = o.optInt("position_seconds", 0),
                durationSeconds = if (o.has("duration_seconds") && !o.isNull("duration_seconds")) {
                    o.optInt("duration_seconds")
                } else null,
                completed = o.optBoolean("completed", false),
                lastWatchedAt = o.optString("last_watched_at").takeIf { it.isNotBlank() }
            )
        }
    }

    suspend fun loadVerifiedMovies(sessionId: String): Result<List<Movie>> = withContext(Dispatchers.IO) {
        if (sessionId.isBlank()) return@withContext Result.failure(IllegalStateException("Geen sessie"))
        val url = "$baseUrl/backend/get_verified_movies.php".toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))

        // Only session_id is sent, with no page, limit or category, unlike loadMoviesPageFromApi.
        val json = JSONObject().put("session_id", sessionId).toString()
        postMovies(url, json).map { root ->
            parseMoviesArray(root.optJSONArray("movies") ?: JSONArray())
        }
    }

    /**
     * Runs the call synchronously with execute(), so it blocks; the callers here run it inside
     * withContext(Dispatchers.IO).
     */
    fun postMovies(url: HttpUrl, body: String): Result<JSONObject> {
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // For a non-2xx reply, the message comes from the body's "message" field if the
                // body is JSON, otherwise from the status code.
                if (!response.isSuccessful) {
                    val msg = try {
                        JSONObject(raw).optString("message", "Fout ${response.code}")
                    } catch (e: Exception) {
                        "Fout ${response.code}"
                    }
                    return@use Result.failure(Exception(msg))
                }
                val root = try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    return@use Result.failure(Exception("Ongeldig antwoord"))
                }
                // A 2xx reply is still a failure unless the body has "success": true.
                if (!root.optBoolean("success", false)) {
                    return@use Result.failure(
                        Exception(root.optString("message", "Verzoek mislukt"))
                    )
                }
                Result.success(root)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseMeta(obj: JSONObject): MovieCatalogMeta {
        val genresArr = obj.optJSONArray("genres")
        val genres = buildList {
            if (genresArr != null) {
                for (i in 0 until genresArr.length()) {
                    // Non-object entries and blank genre names are skipped; a missing count
                    // becomes 0.
                    val g = genresArr.optJSONObject(i) ?: continue
                    val name = g.optString("genre", "").trim()
                    if (name.isNotEmpty()) {
                        add(MovieGenreCount(genre = name, count = g.optInt("count", 0)))
                    }
                }
            }
        }
        return MovieCatalogMeta(
            total = obj.optInt("total", 0),
            hasContinue = obj.optBoolean("has_continue", false),
            hasRewatch = obj.optBoolean("has_rewatch", false),
            hasOverig = obj.optBoolean("has_overig", false),
            genres = genres
        )
    }

    private fun parseMoviesArray(arr: JSONArray): List<Movie> {
        val out = ArrayList<Movie>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries and movies rejected by parseMovie are left out, so the list can
            // be shorter than the array.
            val o = arr.optJSONObject(i) ?: continue
            parseMovie(o)?.let { out.add(it) }
        }
        return out
    }

    private fun parseMovie(o: JSONObject): Movie? {
        val id = o.optInt("id", 0)
        val title = o.optString("title", "").trim()
        // A movie needs a positive id and a non-blank title, or it is dropped.
        if (id <= 0 || title.isEmpty()) return null
        val posterUrl = o.optString("poster_url", "").takeIf { it.isNotBlank() }
        val year = if (o.has("year") && !o.isNull("year")) o.optInt("year") else null
        // A JSON-null or non-numeric rating becomes null instead of NaN.
        val rating = if (o.has("rating") && !o.isNull("rating")) {
            o.optDouble("rating", Double.NaN).takeIf { !it.isNaN() }
        } else {
            null
        }
        val genre = o.optString("genre", "").takeIf { it.isNotBlank() }
        val description = o.optString("description", "").takeIf { it.isNotBlank() }
        val hlsPath = o.optString("hls_path", "").takeIf { it.isNotBlank() }
        val conversionStatus = o.optString("conversion_status", "").takeIf { it.isNotBlank() }
        val hasSubtitle = o.optBoolean("has_subtitle", false)
        // kids_movie may come as a boolean, a number or a string.
        val isKidsMovie = parseBooleanFlexible(o.opt("kids_movie"))
        return Movie(
            id = id,
            title = title,
            year = year,
            genre = genre,
            description = description,
            posterUrl = posterUrl,
            rating = rating,
            hlsPath = hlsPath,
            conversionStatus = conversionStatus,
            hasSubtitle = hasSubtitle,
            isKidsMovie = isKidsMovie
        )
    }

    /**
     * For example " Ja " becomes "ja" and is true, 2 is true, 0.5 truncates to 0 and is false, and
     * null or any other type is false.
     */
    private fun parseBooleanFlexible(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase() in setOf("1", "true", "yes", "ja")
            else -> false
        }
    }
}
