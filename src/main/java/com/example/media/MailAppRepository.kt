/*
 * Posts the session id as a JSON body to backend endpoints and turns each JSON reply into a
 * Result. fetchCredentials and refreshCredentials share postCredentials and differ only in
 * endpoint path. postCredentials maps the nested imap, smtp, caldav and auth objects through
 * parseCredentials into MailAppCredentials. revokeTokens repeats the same request and success
 * check but yields Unit. Network work runs on Dispatchers.IO, and blank sessions, bad URLs, I/O
 * errors, unparsable bodies and replies with success false all come back as failed Results instead
 * of thrown exceptions.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Haalt tijdelijke mail-credentials op via /backend/mail_app_credentials.php.
 */
object MailAppRepository {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private val baseUrl: String
        get() = AppHttp.host("https://backend.example").trimEnd('/')

    suspend fun fetchCredentials(sessionId: String): Result<MailAppCredentials> =
        postCredentials("$baseUrl/backend/mail_app_credentials.php", sessionId)

    suspend fun refreshCredentials(sessionId: String): Result<MailAppCredentials> =
        postCredentials("$baseUrl/backend/mail_app_refresh.php", sessionId)

    suspend fun revokeTokens(sessionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A blank session id fails at once, before any request is built or sent.
        if (sessionId.isBlank()) return@withContext Result.failure(IllegalStateException("Geen sessie"))
        // toHttpUrlOrNull yields null for a malformed URL, for example a host value without an
        // http or https scheme, which becomes a failed Result here.
        val url = "$baseUrl/backend/mail_app_revoke.php".toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))
        val bodyJson = JSONObject().put("session_id", sessionId).toString()
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            // use closes the response on every path; the HTTP status code is not checked, so the
            // outcome depends only on the JSON body.
            AppHttp.get().newCall(request).execute().use { response ->
                val root = try {
                    // A missing body becomes an empty string, which JSONObject rejects, so it ends
                    // in the same failure as non-JSON text.
                    JSONObject(response.body?.string().orEmpty())
                } catch (_: Exception) {
                    return@use Result.failure(Exception("Onverwacht antwoord"))
                }
                // A reply without a success field counts as failed, and the server's message is
                // used when present.
                if (!root.optBoolean("success", false)) {
                    Result.failure(Exception(root.optString("message", "Intrekken mislukt")))
                } else {
                    Result.success(Unit)
                }
            }
        } catch (e: Exception) {
            // Exceptions from executing the call, such as network errors, are wrapped instead of
            // rethrown.
            Result.failure(e)
        }
    }

    private suspend fun postCredentials(
        urlString: String,
        sessionId: String
    ): Result<MailAppCredentials> = withContext(Dispatchers.IO) {
        if (sessionId.isBlank()) {
            return@withContext Result.failure(IllegalStateException("Geen sessie"))
        }
        val url = urlString.toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))

        val bodyJson = JSONObject().put("session_id", sessionId).toString()
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()

        try {
            AppHttp.get().newCall(request).execute().use { response ->
                val root = try {
                    JSONObject(response.body?.string().orEmpty())
                } catch (_: Exception) {
                    return@use Result.failure(Exception("Onverwacht antwoord van server"))
                }
                if (!root.optBoolean("success", false)) {
                    Result.failure(
                        Exception(root.optString("message", "Mail-instellingen ophalen mislukt"))
                    )
                } else {
                    // A reply with success true but no credentials object is still a failure.
                    val credJson = root.optJSONObject("credentials")
                        ?: return@use Result.failure(Exception("Geen credentials in antwoord"))
                    Result.success(parseCredentials(credJson))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseCredentials(json: JSONObject): MailAppCredentials {
        // Missing sections become empty objects, so every field below falls back to its default
        // instead of throwing.
        val imap = json.optJSONObject("imap") ?: JSONObject()
        val smtp = json.optJSONObject("smtp") ?: JSONObject()
        val caldav = json.optJSONObject("caldav") ?: JSONObject()
        val auth = json.optJSONObject("auth") ?: JSONObject()
        // optString gives an empty string for absent keys; absent ports default to 993 for IMAP
        // and 587 for SMTP, and SSL, STARTTLS and CalDAV default to true.
        return MailAppCredentials(
            mailAddress = json.optString("mail_address"),
            imapHost = imap.optString("host"),
            imapPort = imap.optInt("port", 993),
            imapSsl = imap.optBoolean("ssl", true),
            smtpHost = smtp.optString("host"),
            smtpPort = smtp.optInt("port", 587),
            smtpStartTls = smtp.optBoolean("starttls", true),
            caldavEnabled = caldav.optBoolean("enabled", true),
            caldavUrl = caldav.optString("url"),
            webmailUrl = json.optString("webmail_url"),
            imapUsername = auth.optString("imap_username"),
            imapPassword = auth.optString("imap_password"),
            smtpUsername = auth.optString("smtp_username"),
            smtpPassword = auth.optString("smtp_password"),
            expiresAt = auth.optString("expires_at")
        )
    }
}
