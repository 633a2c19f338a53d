// STAND-IN, part of the portal/backend API stand-in (PortalStub.kt): Minecraft endpoints over the game-server stand-in (GameServers.kt).
package com.example.media.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Minecraft endpoints over the game-server stand-in: online players, account data,
 * shop commands and fly timers for the player's own name, and for admins console commands and
 * user search. A Minecraft player is named like the portal user.
 */
fun PortalStub.installMinecraft() {
    // User ids as search_users reports them, given out in the order users are first found.
    val userIds = ConcurrentHashMap<String, Int>()
    val nextId = AtomicInteger()

    /** The session user when [playerName] is theirs or they are an admin, else null after replying. */
    fun actingUser(call: PortalStub.Call, playerName: String): PortalStub.User? {
        val user = sessionUser(call) ?: return null
        if (playerName != user.username && !user.admin) {
            fail(call, "Geen toegang tot speler $playerName")
            return null
        }
        return user
    }

    fun replyCommand(call: PortalStub.Call, error: String?) {
        if (error == null) ok(call) else fail(call, error)
    }

    route("/backend/get_online_players.php") { call ->
        sessionUser(call) ?: return@route
        val names = games.mcOnlinePlayers()
        ok(call, JsonObject().apply {
            addProperty("count", names.size)
            add("players", JsonArray().apply { names.forEach { add(it) } })
        })
    }
    route("/backend/get_account_data.php") { call ->
        val user = sessionUser(call) ?: return@route
        val target = call.str("target_username").trim().ifEmpty { user.username }
        if (target != user.username && !user.admin) return@route fail(call, "Alleen voor beheerders")
        val player = games.mcPlayers[target]
        ok(call, JsonObject().apply {
            add("user", JsonObject().apply {
                addProperty("username", target)
                addProperty("isLogged", games.isMcOnline(target))
            })
            if (player != null) add("player", JsonObject().apply {
                addProperty("money", GameServers.dutchMoney(player.money))
                addProperty("zakmoney", GameServers.dutchMoney(player.zakmoney))
                addProperty("deaths", player.deaths)
                addProperty("mob_kills", player.mobKills)
                addProperty("mine_blocks", player.mineBlocks)
                addProperty("animals_bred", player.animalsBred)
                addProperty("fish_caught", player.fishCaught)
                addProperty("sleep_in_bed", player.sleepInBed)
                addProperty("x", player.x)
                addProperty("y", player.y)
                addProperty("z", player.z)
                addProperty("healt", player.health)
                addProperty("food", player.food)
                addProperty("firstjoin", player.firstJoin)
            })
        })
    }
    // The shop's commands: a non-admin may only run these, and only on their own player.
    route("/backend/economy_command.php") { call ->
        val name = call.str("player_name").trim()
        val user = actingUser(call, name) ?: return@route
        val command = call.str("command").trim()
        val args = command.split(Regex("\\s+"))
        val shopCommand = when (args[0]) {
            "economy" -> args.size == 4 && args[1] == "take" && args[2] == name
            "time" -> args.getOrNull(1) == "set"
            "spawn", "heal", "fly" -> args.size == 2 && args[1] == name
            else -> false
        }
        if (!shopCommand && !user.admin) return@route fail(call, "Commando niet toegestaan")
        replyCommand(call, games.mcCommand(command))
    }
    route("/backend/fly_command.php") { call ->
        val name = call.str("player_name").trim()
        actingUser(call, name) ?: return@route
        replyCommand(call, games.mcFlyTimer(name, 15))
    }
    route("/backend/fly30_command.php") { call ->
        val name = call.str("player_name").trim()
        actingUser(call, name) ?: return@route
        replyCommand(call, games.mcFlyTimer(name, 30))
    }
    route("/backend/search_users.php") { call ->
        val user = sessionUser(call) ?: return@route
        if (!user.admin) return@route fail(call, "Alleen voor beheerders")
        val query = call.str("search").trim()
        val found = users.values
            .filter { it.username.contains(query, true) || it.email.orEmpty().contains(query, true) }
            .sortedBy { it.username.lowercase() }
        ok(call, JsonObject().apply {
            add("users", JsonArray().apply {
                found.forEach { u ->
                    add(JsonObject().apply {
                        addProperty("id", userIds.computeIfAbsent(u.username) { nextId.incrementAndGet() })
                        addProperty("username", u.username)
                        addProperty("email", u.email.orEmpty())
                        addProperty("admin", u.admin)
                        addProperty("online", games.isMcOnline(u.username))
                    })
                }
            })
        })
    }
    route("/backend/execute_command.php") { call ->
        val user = sessionUser(call) ?: return@route
        if (!user.admin) return@route fail(call, "Alleen voor beheerders")
        replyCommand(call, games.mcCommand(call.str("command")))
    }
}
