// STAND-IN: the portal/backend HTTP API (/backend/*.php) that the app's repositories call, with the
// web pages its WebViews open. The real backend can't be had here; this small server does the same
// work in memory (users, sessions, profile, registration, ...). Each area adds its endpoints in its
// own install* function (PortalApi.kt, MailApi.kt, MovieApi.kt, MinecraftApi.kt, VpnWebApi.kt).
package com.example.media.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PortalStub {
    data class User(
        val username: String,
        var password: String,
        var email: String?,
        val admin: Boolean = false,
        val approved: Boolean = true,
    )

    /** One request: its query parameters, its JSON body (empty when none) and the reply. */
    class Call(val exchange: HttpExchange, val query: Map<String, String>, val body: JsonObject) {
        fun str(name: String): String = body.get(name)?.takeIf { !it.isJsonNull }?.asString ?: query[name].orEmpty()
    }

    val users = ConcurrentHashMap<String, User>()
    val games = GameServers()
    var mailServers = MailServers.fromEnv()
    @Volatile var caldavEnabled = true
    val movieRequests: MutableList<MovieRequestRecord> = java.util.concurrent.CopyOnWriteArrayList()
    /** username -> (movie id -> watch progress) */
    val watchProgress = ConcurrentHashMap<String, MutableMap<Int, WatchProgressRecord>>()
    /** username -> push token */
    val pushTokens = ConcurrentHashMap<String, String>()
    /** usernames whose mail tokens were revoked */
    val mailRevoked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** how many times mail_app_refresh.php was answered */
    val mailRefreshes = java.util.concurrent.atomic.AtomicInteger()
    /** get_app_version.php's policy: version_code, min_version_code, update_message, download_url; null = none. */
    @Volatile var appVersionPolicy: JsonObject? = null
    /** session id -> username */
    val sessions = ConcurrentHashMap<String, String>()
    private val routes = ConcurrentHashMap<String, (Call) -> Unit>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(8)
        addUser(User("tester", "secret", "tester@example.org"))
        addUser(User("admin", "adminpass", "admin@example.org", admin = true))
        installPortal()
        installMail()
        installMovies()
        installMinecraft()
        installVpnWeb()
    }

    /** Sets [path]'s handler; returns the one it replaces. */
    fun route(path: String, handler: (Call) -> Unit): ((Call) -> Unit)? = routes.put(path, handler)

    fun start(): PortalStub = apply { server.start() }

    fun addUser(user: User): User = user.also { users[it.username] = it }

    fun newSession(username: String): String =
        UUID.randomUUID().toString().also { sessions[it] = username }

    /** The user whose session_id the call carries, or null after replying with a failure. */
    fun sessionUser(call: Call): User? {
        val user = sessions[call.str("session_id")]?.let { users[it] }
        if (user == null) fail(call, "Sessie ongeldig of verlopen", 401)
        return user
    }

    fun ok(call: Call, fields: JsonObject = JsonObject()) {
        fields.addProperty("success", true)
        send(call.exchange, 200, "application/json", fields.toString().toByteArray())
    }

    fun fail(call: Call, message: String, status: Int = 200) {
        val o = JsonObject()
        o.addProperty("success", false)
        o.addProperty("message", message)
        send(call.exchange, status, "application/json", o.toString().toByteArray())
    }

    fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val query = parseForm(ex.requestURI.rawQuery)
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = when {
                raw.isBlank() -> JsonObject()
                raw.trimStart().startsWith("{") -> JsonParser.parseString(raw).asJsonObject
                else -> JsonObject().also { o -> parseForm(raw).forEach { (k, v) -> o.addProperty(k, v) } }
            }
            val handler = routes[ex.requestURI.path]
            if (handler == null) {
                send(ex, 404, "text/plain", "not found".toByteArray())
            } else {
                handler(Call(ex, query, body))
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
        }
    }

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}
