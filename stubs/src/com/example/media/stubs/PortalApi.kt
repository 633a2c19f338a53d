// STAND-IN, part of the portal/backend API stand-in (PortalStub.kt): users, sessions, profile, registration, e-mail change, server status, app version policy.
package com.example.media.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Users, sessions, profile, registration, e-mail change, server status, app version policy. */
fun PortalStub.installPortal() {
    route("/backend/login.php") { call ->
        val user = users[call.str("username").trim()]
        if (user == null || user.password != call.str("password")) {
            fail(call, "Onjuiste gebruikersnaam of wachtwoord")
        } else {
            ok(call, JsonObject().apply { addProperty("session_id", newSession(user.username)) })
        }
    }
    route("/backend/validate_session.php") { call ->
        val user = sessionUser(call) ?: return@route
        ok(call, JsonObject().apply { add("user", userJson(user)) })
    }
    route("/backend/register_public.php") { call ->
        val name = call.str("username").trim()
        val password = call.str("password")
        when {
            name.length < 3 -> fail(call, "Gebruikersnaam moet minstens 3 tekens zijn")
            users.containsKey(name) -> fail(call, "Gebruikersnaam is al in gebruik")
            password.length < 6 -> fail(call, "Wachtwoord moet minstens 6 tekens zijn")
            else -> {
                addUser(PortalStub.User(name, password, call.str("email").ifBlank { null }))
                ok(call)
            }
        }
    }
    route("/backend/change_email.php") { call ->
        val user = sessionUser(call) ?: return@route
        val current = call.str("current_email").trim()
        val new = call.str("new_email").trim()
        when {
            current.isNotEmpty() && !current.equals(user.email.orEmpty(), ignoreCase = true) ->
                fail(call, "Huidig e-mailadres klopt niet")
            new != call.str("confirm_email").trim() -> fail(call, "E-mailadressen komen niet overeen")
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(new) -> fail(call, "Ongeldig e-mailadres")
            else -> {
                user.email = new
                ok(call)
            }
        }
    }
    route("/backend/get_server_status.php") { call ->
        sessionUser(call) ?: return@route
        val servers = JsonObject()
        games.servers.forEach { (name, status) ->
            servers.add(name, JsonObject().apply {
                addProperty("online", status.online)
                addProperty(if (name == "teamspeak") "clients" else "players", if (status.online) status.players.size else 0)
                add("names", JsonArray().apply { status.players.forEach { add(it) } })
            })
        }
        ok(call, JsonObject().apply { add("servers", servers) })
    }
    route("/backend/get_app_version.php") { call ->
        val policy = appVersionPolicy
        ok(call, policy?.deepCopy() ?: JsonObject().apply { addProperty("no_policy", true) })
    }
}

/** The profile as validate_session.php returns it. */
fun PortalStub.userJson(user: PortalStub.User): JsonObject = JsonObject().apply {
    addProperty("username", user.username)
    addProperty("email", user.email.orEmpty())
    addProperty("mail_address", "${user.username}@portal.example")
    addProperty("admin", user.admin)
    addProperty("account_approved", user.approved)
}
