package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * One of the user's own movie requests; status is the server's value (open, added, unavailable,
 * cancelled) and createdAt its date text.
 */
data class MovieRequest(
    val title: String,
    val status: String,
    val createdAt: String?,
)

/**
 * Movie requests and push tokens at the movie API, sent like [MoviesRepository] sends its calls:
 * JSON with session_id, answered with {"success": .., "message": ..}.
 */
object MovieRequestRepository {

    /** Asks for a movie; the year is left out when unknown. */
    suspend fun submitRequest(sessionId: String, title: String, year: Int?): Result<Unit> =
        withContext(Dispatchers.IO) {
            val json = JSONObject()
                .put("session_id", sessionId)
                .put("title", title)
                .also { obj -> year?.let { obj.put("year", it) } }
                .toString()
            post("/backend/submit_movie_request.php", json).map { }
        }

    /** The requests the session's user made himself, as the server orders them. */
    suspend fun fetchMyRequests(sessionId: String): Result<List<MovieRequest>> =
        withContext(Dispatchers.IO) {
            val json = JSONObject().put("session_id", sessionId).toString()
            post("/backend/get_my_movie_requests.php", json).map { root ->
                val arr = root.optJSONArray("requests") ?: JSONArray()
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        add(
                            MovieRequest(
                                title = o.optString("title", ""),
                                status = o.optString("status", ""),
                                createdAt = o.optString("created_at").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            }
        }

    /** Number of requests still open over all users; the server answers this for admins only. */
    suspend fun fetchOpenRequestCount(sessionId: String): Result<Int> =
        withContext(Dispatchers.IO) {
            val json = JSONObject().put("session_id", sessionId).toString()
            post("/backend/get_open_movie_request_count.php", json).map { root -> root.optInt("count", 0) }
        }

    /** Stores the device's push token for the session's user, so request updates reach him. */
    suspend fun registerPushToken(sessionId: String, token: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val json = JSONObject()
                .put("session_id", sessionId)
                .put("token", token)
                .toString()
            post("/backend/register_push_token.php", json).map { }
        }

    /** POSTs [json] to [path] of the movie API, as [MoviesRepository] does. */
    private fun post(path: String, json: String): Result<JSONObject> {
        val url = "${MoviesRepository.baseUrl}$path".toHttpUrlOrNull()
            ?: return Result.failure(IllegalStateException("Ongeldige URL"))
        return MoviesRepository.postMovies(url, json)
    }
}
