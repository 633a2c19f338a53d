// STAND-IN, part of the portal/backend API stand-in (PortalStub.kt): mail credentials endpoints, pointing at the real mail servers.
package com.example.media.stubs

import com.google.gson.JsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The real mail servers that mail credentials point at (Dovecot IMAPS, Postfix submission, Radicale,
 * started by tools/start-servers.sh), read from its env.sh variables.
 */
data class MailServers(
    val imapPort: Int,
    val smtpPort: Int,
    val caldavUrl: String,
    val login: String,
    val password: String,
    val host: String = "127.0.0.1",
) {
    companion object {
        fun fromEnv(env: Map<String, String> = System.getenv()): MailServers = MailServers(
            imapPort = env["MAILTEST_IMAPS_PORT"]?.toIntOrNull() ?: 10993,
            smtpPort = env["MAILTEST_SMTP_STARTTLS_PORT"]?.toIntOrNull() ?: 10587,
            caldavUrl = env["MAILTEST_CALDAV_URL"] ?: "http://127.0.0.1:5232/tester/calendar/",
            login = env["MAILTEST_USER"] ?: "tester",
            password = env["MAILTEST_PASS"] ?: "secret",
        )
    }
}

/** mail_app_credentials.php, mail_app_refresh.php and mail_app_revoke.php for a session. */
fun PortalStub.installMail() {
    route("/backend/mail_app_credentials.php") { call ->
        val user = sessionUser(call) ?: return@route
        ok(call, JsonObject().apply { add("credentials", mailCredentials(user)) })
    }
    // The servers keep one password, so a refresh hands out the same login with a new expiry.
    route("/backend/mail_app_refresh.php") { call ->
        val user = sessionUser(call) ?: return@route
        mailRevoked.remove(user.username)
        mailRefreshes.incrementAndGet()
        ok(call, JsonObject().apply { add("credentials", mailCredentials(user)) })
    }
    route("/backend/mail_app_revoke.php") { call ->
        val user = sessionUser(call) ?: return@route
        mailRevoked.add(user.username)
        ok(call)
    }
}

private fun PortalStub.mailCredentials(user: PortalStub.User): JsonObject {
    val servers = mailServers
    return JsonObject().apply {
        addProperty("mail_address", "${user.username}@portal.example")
        add("imap", JsonObject().apply {
            addProperty("host", servers.host)
            addProperty("port", servers.imapPort)
            addProperty("ssl", true)
        })
        add("smtp", JsonObject().apply {
            addProperty("host", servers.host)
            addProperty("port", servers.smtpPort)
            addProperty("starttls", true)
        })
        add("caldav", JsonObject().apply {
            addProperty("enabled", caldavEnabled)
            addProperty("url", servers.caldavUrl)
        })
        addProperty("webmail_url", "$baseUrl/webmail/")
        add("auth", JsonObject().apply {
            addProperty("imap_username", servers.login)
            addProperty("imap_password", servers.password)
            addProperty("smtp_username", servers.login)
            addProperty("smtp_password", servers.password)
            addProperty("expires_at", Instant.now().plus(1, ChronoUnit.HOURS).toString())
        })
    }
}
