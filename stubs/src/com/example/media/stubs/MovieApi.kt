package com.example.media.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/** One movie request as the movie API keeps it. */
data class MovieRequestRecord(val username: String, val title: String, val year: Int?, var status: String = "open", val createdAt: String = LocalDate.now().toString())

/** Movie API endpoints: movie requests and push tokens (the catalogue endpoints follow). */
fun PortalStub.installMovies() {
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
