/*
 * Wraps the portal backend's game-server endpoints and holds a fixed shop catalogue. Each suspend
 * call moves to the IO dispatcher and rejects a blank session id before any network work. It then
 * builds the endpoint URL from getBaseUrl and posts a JSON body through the shared AppHttp client;
 * the body carries session_id plus fields specific to the call. The reply is mapped to a
 * PortalResult: it must parse as a JSON object whose success flag is true, otherwise the server's
 * message or a Dutch fallback text becomes a Failure. shopItems, shopCommands and parseDutchNumber
 * do no I/O, and shopCommands uses the same item ids as shopItems.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository voor Minecraft-data en -commando's via backend-endpoints
 * (geen Bearer-token; `session_id` gaat mee in de JSON-body).
 */
object MinecraftRepository {

    /**
     * Shared media type for every request body, built once because the object is a singleton.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Basis-URL voor backend-calls, zonder afsluitende slash. */
    fun getBaseUrl(): String =
        AppHttp.host("https://portal.example").trimEnd('/')

    /**
     * Returns the player count paired with the names. The count comes from the server's "count"
     * field when present, otherwise from the number of kept names. For example, players ["Alex", "
     * ", "Sam "] with no count gives 2 to ["Alex", "Sam"].
     */
    suspend fun fetchOnlinePlayers(sessionId: String): PortalResult<Pair<Int, List<String>>> =
        withContext(Dispatchers.IO) {
            // The session check runs before URL building, so an empty or whitespace-only id never
            // causes a request.
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            // toHttpUrlOrNull returns null instead of throwing when the base URL plus path is not
            // a valid http(s) URL, and that null becomes a Failure.
            val url = "${getBaseUrl()}/backend/get_online_players.php"
                .toHttpUrlOrNull()
                ?: return@withContext PortalResult.Failure("Ongeldige URL")
            val body = JSONObject().apply { put("session_id", sessionId) }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            // Only execute() is guarded. Connection and timeout errors become a Failure carrying
            // the exception message, or "Netwerkfout" when that message is null.
            val response = try {
                AppHttp.get().newCall(request).execute()
            } catch (e: Exception) {
                return@withContext PortalResult.Failure(e.message ?: "Netwerkfout")
            }
            // use closes the response on every path, including the early returns from inside the
            // lambda.
            response.use { r ->
                val raw = r.body?.string()
                val json = try {
                    // A missing body becomes an empty string, which JSONObject rejects, so empty,
                    // HTML or array replies all end in "Onverwacht antwoord". The HTTP status code
                    // is never checked; only the JSON content decides the outcome.
                    JSONObject(raw.orEmpty())
                } catch (e: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                // A missing or non-boolean success field is read as false, so the call fails
                // unless the server says otherwise.
                if (!json.optBoolean("success", false)) {
                    return@use PortalResult.Failure(json.optString("message", "Verzoek mislukt"))
                }
                val arr = json.optJSONArray("players") ?: JSONArray()
                val names = buildList {
                    for (i in 0 until arr.length()) {
                        // Names are trimmed and empty ones are dropped, so blank entries do not
                        // count toward the fallback size.
                        val n = arr.optString(i).trim()
                        if (n.isNotEmpty()) add(n)
                    }
                }
                PortalResult.Success(json.optInt("count", names.size) to names)
            }
        }

    /**
     * When targetUsername is null or blank, no target_username is sent. The result is
     * Success(null) when the reply has no "player" object, which separates "no player record" from
     * a failed request.
     */
    suspend fun fetchAccountData(
        sessionId: String,
        targetUsername: String? = null,
    ): PortalResult<McPlayerStats?> =
        withContext(Dispatchers.IO) {
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            val url = "${getBaseUrl()}/backend/get_account_data.php"
                .toHttpUrlOrNull()
                ?: return@withContext PortalResult.Failure("Ongeldige URL")
            // target_username is added only when it has content, so the server never receives an
            // empty target.
            val body = JSONObject().apply {
                if (!targetUsername.isNullOrBlank()) put("target_username", targetUsername)
                put("session_id", sessionId)
            }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            val response = try {
                AppHttp.get().newCall(request).execute()
            } catch (e: Exception) {
                return@withContext PortalResult.Failure(e.message ?: "Netwerkfout")
            }
            response.use { r ->
                val raw = r.body?.string()
                val json = try {
                    JSONObject(raw.orEmpty())
                } catch (e: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!json.optBoolean("success", false)) {
                    return@use PortalResult.Failure(json.optString("message", "Verzoek mislukt"))
                }
                val user = json.optJSONObject("user")
                val player = json.optJSONObject("player")
                // Missing numeric fields default to 0, and blank text fields such as money and
                // firstjoin become null. isLogged is read from the separate "user" object and is
                // false when that object or its flag is absent.
                val stats = player?.let { p ->
                    McPlayerStats(
                        money = p.optString("money", "").takeIf { it.isNotBlank() },
                        zakmoney = p.optString("zakmoney", "").takeIf { it.isNotBlank() },
                        deaths = p.optInt("deaths", 0),
                        mobKills = p.optInt("mob_kills", 0),
                        mineBlocks = p.optLong("mine_blocks", 0L),
                        animalsBred = p.optInt("animals_bred", 0),
                        fishCaught = p.optInt("fish_caught", 0),
                        sleepInBed = p.optInt("sleep_in_bed", 0),
                        posX = p.optDouble("x", 0.0),
                        posY = p.optDouble("y", 0.0),
                        posZ = p.optDouble("z", 0.0),
                        health = p.optDouble("healt", 0.0),
                        food = p.optDouble("food", 0.0),
                        firstJoin = p.optString("firstjoin", "").takeIf { it.isNotBlank() },
                        isLogged = user?.optBoolean("isLogged", false) == true,
                    )
                }
                PortalResult.Success(stats)
            }
        }

    /**
     * Sends a command string for a named player. The reply carries no data, so only the success
     * flag matters.
     */
    suspend fun economyCommand(sessionId: String, playerName: String, command: String): PortalResult<Unit> =
        withContext(Dispatchers.IO) {
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            val url = "${getBaseUrl()}/backend/economy_command.php".toHttpUrlOrNull()
                ?: return@withContext PortalResult.Failure("Ongeldige URL")
            // The command goes to the backend as given; no escaping or validation happens here.
            val body = JSONObject().apply {
                put("command", command)
                put("player_name", playerName)
                put("session_id", sessionId)
            }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            val response = try {
                AppHttp.get().newCall(request).execute()
            } catch (e: Exception) {
                return@withContext PortalResult.Failure(e.message ?: "Netwerkfout")
            }
            response.use { r ->
                val raw = r.body?.string()
                val json = try {
                    JSONObject(raw.orEmpty())
                } catch (e: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!json.optBoolean("success", false)) {
                    return@use PortalResult.Failure(json.optString("message", "Verzoek mislukt"))
                }
                PortalResult.Success(Unit)
            }
        }

    /** Fly 15 / 30 minuten — backend-body met `player_name`. */
    suspend fun flyTimer(sessionId: String, playerName: String, fly30: Boolean): PortalResult<Unit> =
        withContext(Dispatchers.IO) {
            // The flag picks the endpoint: true selects the 30-minute path, false the 15-minute
            // one. Both endpoints get the same body shape.
            val path = if (fly30) "/backend/fly30_command.php" else "/backend/fly_command.php"
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            val url = "${getBaseUrl()}$path".toHttpUrlOrNull()
                ?: return@withContext PortalResult.Failure("Ongeldige URL")
            val body = JSONObject().apply {
                put("player_name", playerName)
                put("session_id", sessionId)
            }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            val response = try {
                AppHttp.get().newCall(request).execute()
            } catch (e: Exception) {
                return@withContext PortalResult.Failure(e.message ?: "Netwerkfout")
            }
            response.use { r ->
                val raw = r.body?.string()
                val json = try {
                    JSONObject(raw.orEmpty())
                } catch (e: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!json.optBoolean("success", false)) {
                    return@use PortalResult.Failure(json.optString("message", "Verzoek mislukt"))
                }
                PortalResult.Success(Unit)
            }
        }

    /** Admin-zoekopdracht naar gebruikers. */
    suspend fun searchUsersAdmin(sessionId: String, query: String): PortalResult<List<McSearchUser>> =
        withContext(Dispatchers.IO) {
            // Same guard as the other calls: a blank session fails before the query is used.
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            val url = "${getBaseUrl()}/backend/search_users.php".toHttpUrlOrNull()
                ?: return@withContext PortalResult.Failure("Ongeldige URL")
            val body = JSONObject().apply {
                put("search", query)
                put("session_id", sessionId)
            }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            val response = try {
                AppHttp.get().newCall(request).execute()
            } catch (e: Exception) {
                return@withContext PortalResult.Failure(e.message ?: "Netwerkfout")
            }
            response.use { r ->
                val raw = r.body?.string()
                val json = try {
                    JSONObject(raw.orEmpty())
                } catch (e: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!json.optBoolean("success", false)) {
                    return@use PortalResult.Failure(json.optString("message", "Verzoek mislukt"))
                }
                // A missing "users" array gives an empty list rather than a Failure.
                val users = json.optJSONArray("users") ?: JSONArray()
                val list = buildList {
                    for (i in 0 until users.length()) {
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array. A missing id becomes 0, and missing username or
                        // email become "".
                        val o = users.optJSONObject(i) ?: continue
                        add(
                            McSearchUser(
                                id = o.optInt("id"),
                                username = o.optString("username"),
                                email = o.optString("email"),
                                isAdmin = o.optBoolean("admin", false),
                                online = o.optBoolean("online", false),
                            ),
                        )
                    }
                }
                PortalResult.Success(list)
            }
        }

    /**
     * Same request shape as economyCommand, but the admin's own username is placed in player_name.
     */
    suspend fun executeAdminCommand(sessionId: String, adminUsername: String, command: String): PortalResult<Unit> =
        withContext(Dispatchers.IO) {
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            val url = "${getBaseUrl()}/backend/execute_command.php".toHttpUrlOrNull()
                ?: return@withContext PortalResult.Failure("Ongeldige URL")
            val body = JSONObject().apply {
                put("command", command)
                put("player_name", adminUsername)
                put("session_id", sessionId)
            }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            val response = try {
                AppHttp.get().newCall(request).execute()
            } catch (e: Exception) {
                return@withContext PortalResult.Failure(e.message ?: "Netwerkfout")
            }
            response.use { r ->
                val raw = r.body?.string()
                val json = try {
                    JSONObject(raw.orEmpty())
                } catch (e: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!json.optBoolean("success", false)) {
                    return@use PortalResult.Failure(json.optString("message", "Verzoek mislukt"))
                }
                // Success carries no data; any command output the server sends is ignored.
                PortalResult.Success(Unit)
            }
        }

    /** Winkelartikelen; prijs 0 = gratis (geen economy take). */
    val shopItems: List<McShopItem> = listOf(
        McShopItem("spawn", "Spawn", 0, "🏠"),
        McShopItem("heal", "Heal", 50, "❤️"),
        McShopItem("fly15", "Fly 15m", 400, "🕊️"),
        McShopItem("fly30", "Fly 30m", 800, "🕊️"),
        McShopItem("day", "Dag", 400, "☀️"),
        McShopItem("night", "Nacht", 500, "🌙"),
    )

    /** Nederlandse notatie: '.' als duizendtal-scheiding, ',' als decimaalteken. */
    fun parseDutchNumber(value: String?): Double {
        // Null, empty or whitespace-only input yields 0.0.
        if (value.isNullOrBlank()) return 0.0
        // Dots are removed first, then the comma becomes the decimal point. For example,
        // "1.234,56" becomes "1234,56" and then "1234.56", which parses to 1234.56.
        val t = value.replace(".", "").replace(",", ".")
        // Text that still does not parse yields 0.0. For example, "1,2,3" turns into "1.2.3",
        // which fails to parse.
        return t.toDoubleOrNull() ?: 0.0
    }

    /**
     * Maps a shop item id to console commands with the username filled in, in the order listed.
     * The economy take amounts equal the prices in shopItems, and spawn, priced 0, has no charge.
     * Unknown ids give an empty list.
     */
    fun shopCommands(itemId: String, username: String): List<String> =
        when (itemId) {
            "day" -> listOf("economy take $username 400", "time set 1000 world")
            "night" -> listOf("economy take $username 500", "time set 18000 world")
            "spawn" -> listOf("spawn $username")
            "heal" -> listOf("economy take $username 50", "heal $username")
            "fly15" -> listOf("fly $username", "economy take $username 400")
            "fly30" -> listOf("fly $username", "economy take $username 800")
            else -> emptyList()
        }
}
