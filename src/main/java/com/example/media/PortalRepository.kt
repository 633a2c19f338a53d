/*
 * Wraps the portal's JSON backend endpoints for user profile, registration, email change, VPN
 * account handling, server status and a webmail sign-in link. Every network method posts a JSON
 * body over OkHttp from `AppHttp.get()` and parses the reply text as a JSON object. Each reply
 * then follows one path: a parse error, a false or missing `success`, or a thrown exception
 * becomes a `PortalResult.Failure` with a message, and only a successful reply is mapped into a
 * `PortalResult.Success`. The HTTP status code is never checked; only the body's `success` flag
 * decides the outcome. Most endpoints repeat this request-and-parse sequence inline, while
 * `changeEmail` shares it through the private `post` helper.
 */
package com.example.media

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.text.Charsets

object PortalRepository {

    private fun getBaseUrl(): String = AppHttp.host("https://portal.example").trimEnd('/')

    /**
     * The one media type shared by every request body in this object.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs on `Dispatchers.IO` because `execute()` below blocks the calling thread until the
     * response arrives.
     */
    suspend fun fetchUserProfile(sessionId: String): PortalResult<PortalUser> = withContext(Dispatchers.IO) {
        val url = getBaseUrl() + "/backend/validate_session.php"
        // A blank session fails before any URL parsing or network work is done.
        if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
        val parsed = url.toHttpUrlOrNull() ?: return@withContext PortalResult.Failure("Ongeldige URL")
        val body = JSONObject().put("session_id", sessionId)
        val req = Request.Builder()
            .url(parsed)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            // `use` closes the response even when the block returns early with a failure, so the
            // connection is always released.
            AppHttp.get().newCall(req).execute().use { response ->
                val text = response.body?.string() ?: ""
                // Any non-JSON body, including an empty one from a missing response body, ends
                // here as a failure rather than an exception.
                val o = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                // A reply without a `success` key counts as failed. The server's own `message` is
                // passed on when present, otherwise a fixed fallback text.
                if (!o.optBoolean("success", false)) {
                    return@use PortalResult.Failure(o.optString("message", "Verzoek mislukt"))
                }
                // `getJSONObject` throws when "user" is missing or not an object. That exception
                // is caught below and returned as a failure carrying the exception's message.
                val u = o.getJSONObject("user")
                // A blank email becomes null, and `accountApproved` is true unless the server
                // explicitly sends false.
                PortalResult.Success(
                    PortalUser(
                        username = u.optString("username"),
                        email = u.optString("email", null)?.takeIf { it.isNotBlank() },
                        mailAddress = PortalMail.parseFromUserJson(u),
                        isAdmin = u.optBoolean("admin", false),
                        accountApproved = u.optBoolean("account_approved", true),
                    ),
                )
            }
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed network-error text.
            PortalResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Needs no session, so unlike the other calls there is no blank-session check before the
     * request.
     */
    suspend fun registerPublic(
        username: String,
        email: String,
        password: String,
    ): PortalResult<Unit> = withContext(Dispatchers.IO) {
        val url = getBaseUrl() + "/backend/register_public.php"
        val parsed = url.toHttpUrlOrNull() ?: return@withContext PortalResult.Failure("Ongeldige server-URL")
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
        // Username and email are trimmed but the password is sent exactly as given. A blank email
        // is left out of the body entirely rather than sent as an empty string.
        if (email.isNotBlank()) body.put("email", email.trim())
        val req = Request.Builder()
            .url(parsed)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            AppHttp.get().newCall(req).execute().use { response ->
                val text = response.body?.string() ?: ""
                val o = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord van server")
                }
                if (!o.optBoolean("success", false)) {
                    return@use PortalResult.Failure(o.optString("message", "Registratie mislukt"))
                }
                PortalResult.Success(Unit)
            }
        } catch (e: Exception) {
            PortalResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * [currentEmail] wordt alleen meegestuurd als het niet leeg is.
     * [newEmail] = nieuw adres, [confirmEmail] = herhaling.
     */
    suspend fun changeEmail(
        sessionId: String,
        currentEmail: String?,
        newEmail: String,
        confirmEmail: String,
    ): PortalResult<Unit> = withContext(Dispatchers.IO) {
        // The body is built before `post` checks the session. `post` adds "session_id" to this
        // same object, so the session key is never set here.
        val body = JSONObject()
            .put("new_email", newEmail.trim())
            .put("confirm_email", confirmEmail.trim())
        if (!currentEmail.isNullOrBlank()) {
            body.put("current_email", currentEmail.trim())
        }
        // The mapper ignores the reply's contents, so success yields only `Unit`. This call blocks
        // inside the surrounding IO context because `post` is not a suspend function.
        post(sessionId, getBaseUrl() + "/backend/change_email.php", body) { Unit }
    }

    suspend fun checkVpnStatus(sessionId: String): PortalResult<VpnStatus> = withContext(Dispatchers.IO) {
        val url = getBaseUrl() + "/backend/check_vpn_status.php"
        if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
        val parsed = url.toHttpUrlOrNull() ?: return@withContext PortalResult.Failure("Ongeldige URL")
        val body = JSONObject().put("session_id", sessionId)
        val req = Request.Builder()
            .url(parsed)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            AppHttp.get().newCall(req).execute().use { response ->
                val text = response.body?.string() ?: ""
                val o = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!o.optBoolean("success", false)) {
                    return@use PortalResult.Failure(o.optString("message", "Verzoek mislukt"))
                }
                // has_vpn_account defaults to false. When vpn_data is absent, clientIp, createdAt
                // and qrCodeBase64 are all null.
                val hasVpn = o.optBoolean("has_vpn_account", false)
                // `optJSONObject` returns null when "vpn_data" is absent or not an object, which
                // is what makes the three VPN fields below null-safe.
                val vpnData = o.optJSONObject("vpn_data")
                val status = VpnStatus(
                    hasAccount = hasVpn,
                    username = o.optString("username", null)?.takeIf { it.isNotBlank() },
                    clientIp = vpnData?.optString("client_ip", null)?.takeIf { it.isNotBlank() },
                    createdAt = vpnData?.optString("created_at", null)?.takeIf { it.isNotBlank() },
                    qrCodeBase64 = vpnData?.optString("qr_code", null)?.takeIf { it.isNotBlank() },
                )
                PortalResult.Success(status)
            }
        } catch (e: Exception) {
            PortalResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * On success the server's message text is returned as the value, falling back to a fixed
     * confirmation text when it has none.
     */
    suspend fun createVpnAccount(sessionId: String, username: String): PortalResult<String> =
        withContext(Dispatchers.IO) {
            val url = getBaseUrl() + "/backend/create_vpn_account.php"
            if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
            val parsed = url.toHttpUrlOrNull() ?: return@withContext PortalResult.Failure("Ongeldige URL")
            // The username is sent untrimmed, unlike in `registerPublic`.
            val body = JSONObject().put("username", username).put("session_id", sessionId)
            val req = Request.Builder()
                .url(parsed)
                .post(body.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            try {
                AppHttp.get().newCall(req).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val o = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        return@use PortalResult.Failure("Onverwacht antwoord")
                    }
                    if (!o.optBoolean("success", false)) {
                        return@use PortalResult.Failure(o.optString("message", "Verzoek mislukt"))
                    }
                    PortalResult.Success(o.optString("message", "VPN account aangemaakt"))
                }
            } catch (e: Exception) {
                PortalResult.Failure(e.message ?: "Netwerkfout")
            }
        }

    suspend fun downloadVpnConfig(sessionId: String): PortalResult<String> = withContext(Dispatchers.IO) {
        val url = getBaseUrl() + "/backend/download_vpn_config.php"
        if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
        val parsed = url.toHttpUrlOrNull() ?: return@withContext PortalResult.Failure("Ongeldige URL")
        val body = JSONObject().put("session_id", sessionId)
        val req = Request.Builder()
            .url(parsed)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            AppHttp.get().newCall(req).execute().use { response ->
                val text = response.body?.string() ?: ""
                val o = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!o.optBoolean("success", false)) {
                    return@use PortalResult.Failure(o.optString("message", "Verzoek mislukt"))
                }
                // A successful reply with a missing or blank "config" is still turned into a
                // failure, so callers never receive an empty configuration.
                val cfg = o.optString("config", "")
                if (cfg.isBlank()) {
                    return@use PortalResult.Failure("Geen configuratie ontvangen")
                }
                PortalResult.Success(cfg)
            }
        } catch (e: Exception) {
            PortalResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * A missing "servers" object throws and is reported through the catch block below. Individual
     * missing servers are instead reported as offline by `parseServer`.
     */
    suspend fun getServerStatus(sessionId: String): PortalResult<ServerStatusData> = withContext(Dispatchers.IO) {
        val url = getBaseUrl() + "/backend/get_server_status.php"
        if (sessionId.isBlank()) return@withContext PortalResult.Failure("Geen sessie")
        val parsed = url.toHttpUrlOrNull() ?: return@withContext PortalResult.Failure("Ongeldige URL")
        val body = JSONObject().put("session_id", sessionId)
        val req = Request.Builder()
            .url(parsed)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            AppHttp.get().newCall(req).execute().use { response ->
                val text = response.body?.string() ?: ""
                val o = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!o.optBoolean("success", false)) {
                    return@use PortalResult.Failure(o.optString("message", "Verzoek mislukt"))
                }
                val servers = o.getJSONObject("servers")
                PortalResult.Success(
                    ServerStatusData(
                        minecraft = parseServer(servers.optJSONObject("minecraft")),
                        satisfactory = parseServer(servers.optJSONObject("satisfactory")),
                        palworld = parseServer(servers.optJSONObject("palworld"), includePlayerNames = true),
                        teamspeak = parseServer(
                            servers.optJSONObject("teamspeak"),
                            includePlayerNames = true,
                            clientKey = "clients",
                        ),
                    ),
                )
            }
        } catch (e: Exception) {
            PortalResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Builds a link without any network call or session check. The session id is form-encoded, so
     * for example a space becomes "+" and "&" becomes "%26".
     */
    fun webmailSsoUrl(sessionId: String): String =
        getBaseUrl() + "/backend/webmail_sso.php?session_id=" +
            URLEncoder.encode(sessionId, Charsets.UTF_8.name())

    /**
     * Turns one server entry into a `ServerInfo`, treating absent data as offline with zero
     * players and no names.
     */
    private fun parseServer(
        o: JSONObject?,
        includePlayerNames: Boolean = false,
        clientKey: String = "players",
    ): ServerInfo {
        if (o == null) {
            return ServerInfo(online = false, players = 0)
        }
        // Tries `clientKey` first, then "players". For {"clients":3} with clientKey "clients" the
        // count is 3; for {"players":2} it is 2; if both are missing or null it is 0. With the
        // default clientKey both branches test the same key.
        val count = when {
            o.has(clientKey) && !o.isNull(clientKey) -> o.optInt(clientKey, 0)
            o.has("players") && !o.isNull("players") -> o.optInt("players", 0)
            else -> 0
        }
        val names = if (!includePlayerNames) {
            emptyList()
        } else {
            // Names are trimmed and empty entries dropped, so ["a ", "", " "] becomes ["a"]. A
            // missing "names" array gives an empty list.
            val arr = o.optJSONArray("names")
            when {
                arr == null -> emptyList()
                else -> (0 until arr.length())
                    .map { i -> arr.optString(i).trim() }
                    .filter { it.isNotEmpty() }
            }
        }
        return ServerInfo(
            online = o.optBoolean("online", false),
            players = count,
            names = names,
        )
    }

    /**
     * Shared request path for session-bound calls. It blocks on `execute()`, so it must only be
     * called from a background context such as the IO block in `changeEmail`. `map` is applied
     * only after the reply parses and reports success.
     */
    private fun <T> post(
        sessionId: String,
        url: String,
        body: JSONObject,
        map: (JSONObject) -> T,
    ): PortalResult<T> {
        if (sessionId.isBlank()) return PortalResult.Failure("Geen sessie")
        val parsed = url.toHttpUrlOrNull() ?: return PortalResult.Failure("Ongeldige URL")
        // Mutates the caller's body object in place, overwriting any "session_id" it already held.
        body.put("session_id", sessionId)
        val req = Request.Builder()
            .url(parsed)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        return try {
            // An exception thrown by `map` is also caught below and returned as a failure.
            AppHttp.get().newCall(req).execute().use { response ->
                val text = response.body?.string() ?: ""
                val o = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@use PortalResult.Failure("Onverwacht antwoord")
                }
                if (!o.optBoolean("success", false)) {
                    return@use PortalResult.Failure(o.optString("message", "Verzoek mislukt"))
                }
                PortalResult.Success(map(o))
            }
        } catch (e: Exception) {
            PortalResult.Failure(e.message ?: "Netwerkfout")
        }
    }
}
