// STAND-IN, part of the portal/backend API stand-in (PortalStub.kt): VPN accounts and configs, webmail SSO and the admin site.
package com.example.media.stubs

import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * VPN endpoints, webmail SSO and the admin site: one WireGuard account per user (its
 * config text and a QR image of it as base64 PNG), the webmail single sign-on that turns a portal
 * session into a webmail cookie, and the admin site's form login with its dashboard page.
 */
fun PortalStub.installVpnWeb() {
    class VpnAccount(val clientIp: String, val createdAt: String, val config: String)

    val vpnAccounts = ConcurrentHashMap<String, VpnAccount>()
    val nextHost = AtomicInteger(1)
    val serverKey = wireGuardKeyPair().second
    /** cookie value -> username, for the webmail and the admin site */
    val webmailSessions = ConcurrentHashMap<String, String>()
    val adminSessions = ConcurrentHashMap<String, String>()

    route("/backend/check_vpn_status.php") { call ->
        val user = sessionUser(call) ?: return@route
        val account = vpnAccounts[user.username]
        ok(call, JsonObject().apply {
            addProperty("has_vpn_account", account != null)
            addProperty("username", user.username)
            if (account != null) add("vpn_data", JsonObject().apply {
                addProperty("client_ip", account.clientIp)
                addProperty("created_at", account.createdAt)
                addProperty("qr_code", qrPngBase64(account.config))
            })
        })
    }
    route("/backend/create_vpn_account.php") { call ->
        val user = sessionUser(call) ?: return@route
        if (call.str("username").trim() != user.username) return@route fail(call, "Geen toegang tot dit account")
        if (vpnAccounts.containsKey(user.username)) return@route fail(call, "Je hebt al een VPN account")
        val (privateKey, _) = wireGuardKeyPair()
        val ip = "10.8.0.${nextHost.incrementAndGet()}"
        val config = """
            [Interface]
            PrivateKey = $privateKey
            Address = $ip/32

            [Peer]
            PublicKey = $serverKey
            Endpoint = portal.example:51820
            AllowedIPs = 10.8.0.0/24
            PersistentKeepalive = 25
        """.trimIndent() + "\n"
        vpnAccounts[user.username] =
            VpnAccount(ip, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), config)
        ok(call, JsonObject().apply { addProperty("message", "VPN account aangemaakt voor ${user.username}") })
    }
    route("/backend/download_vpn_config.php") { call ->
        val user = sessionUser(call) ?: return@route
        val account = vpnAccounts[user.username] ?: return@route fail(call, "Geen VPN account gevonden")
        ok(call, JsonObject().apply { addProperty("config", account.config) })
    }

    // Webmail: the SSO link trades a portal session for the webmail's cookie, then opens the inbox.
    route("/backend/webmail_sso.php") { call ->
        val user = sessions[call.query["session_id"].orEmpty()]
            ?: return@route page(call, 401, "Sessie ongeldig of verlopen")
        val token = UUID.randomUUID().toString().also { webmailSessions[it] = user }
        call.exchange.responseHeaders.add("Set-Cookie", "webmail_session=$token; Path=/webmail; HttpOnly")
        call.exchange.responseHeaders.add("Location", "/webmail")
        send(call.exchange, 302, "text/html", ByteArray(0))
    }
    route("/webmail") { call ->
        val user = webmailSessions[cookie(call, "webmail_session")] ?: return@route page(call, 401, "Niet ingelogd")
        page(call, 200, "Webmail van $user@portal.example")
    }

    // Admin site: a form login for admins, whose cookie opens the dashboard.
    route("/admin/login") { call ->
        val user = users[call.str("username").trim()]
        when {
            user == null || user.password != call.str("password") ->
                page(call, 401, "Onjuiste gebruikersnaam of wachtwoord")
            !user.admin -> page(call, 403, "Alleen voor beheerders")
            else -> {
                val token = UUID.randomUUID().toString().also { adminSessions[it] = user.username }
                call.exchange.responseHeaders.add("Set-Cookie", "admin_session=$token; Path=/admin; HttpOnly")
                call.exchange.responseHeaders.add("Location", "/admin")
                send(call.exchange, 302, "text/html", ByteArray(0))
            }
        }
    }
    route("/admin") { call ->
        val admin = adminSessions[cookie(call, "admin_session")] ?: return@route page(call, 401, "Niet ingelogd")
        page(call, 200, "Beheerpaneel ($admin): ${users.size} gebruikers, ${sessions.size} sessies")
    }
}

/** A WireGuard key pair (private, public), each the raw 32-byte X25519 key in base64. */
private fun wireGuardKeyPair(): Pair<String, String> {
    val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
    return raw(pair.private.encoded) to raw(pair.public.encoded)
}

/** [text] as a QR code in a black-on-white PNG, base64 encoded. */
private fun qrPngBase64(text: String): String {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, mapOf(EncodeHintType.MARGIN to 2))
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
    val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    return Base64.getEncoder().encodeToString(png)
}

private fun cookie(call: PortalStub.Call, name: String): String =
    call.exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=').orEmpty()

private fun PortalStub.page(call: PortalStub.Call, status: Int, text: String) =
    send(call.exchange, status, "text/html; charset=utf-8", "<!doctype html><html><body><h1>$text</h1></body></html>".toByteArray())
