// STAND-IN: the game servers (Minecraft, Satisfactory, Palworld, TeamSpeak) behind the portal API.
// No game server is rebuilt; this keeps what the API reports about them: online or not, players.
// For Minecraft it also keeps each player's stats (as the economy and stats plugins report them)
// and applies the console commands the portal sends (economy, fly, heal, spawn, time, kick, ...).
package com.example.media.stubs

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GameServers {
    data class Status(var online: Boolean, val players: MutableList<String> = mutableListOf())

    /** One Minecraft player: bank [money] and cash [zakmoney], counters, position, health/food out of 20. */
    class McPlayer(
        val name: String,
        var money: BigDecimal = BigDecimal.ZERO,
        var zakmoney: BigDecimal = BigDecimal.ZERO,
        var deaths: Int = 0,
        var mobKills: Int = 0,
        var mineBlocks: Long = 0,
        var animalsBred: Int = 0,
        var fishCaught: Int = 0,
        var sleepInBed: Int = 0,
        var x: Double = SPAWN_X,
        var y: Double = SPAWN_Y,
        var z: Double = SPAWN_Z,
        var health: Double = 20.0,
        var food: Double = 20.0,
        val firstJoin: String = LocalDateTime.now().format(JOIN_FORMAT),
        var flying: Boolean = false,
        /** Epoch millis at which a bought fly timer ends; 0 when none runs. */
        var flyUntil: Long = 0,
        var gamemode: String = "survival",
        var banned: Boolean = false,
        /** Jail name the player sits in, null when free. */
        var jail: String? = null,
    ) {
        /** Whether the player may fly now; a fly timer that has run out turns flying off. */
        fun canFly(now: Long = System.currentTimeMillis()): Boolean {
            if (flyUntil in 1..now) {
                flying = false
                flyUntil = 0
            }
            return flying
        }
    }

    val servers = ConcurrentHashMap<String, Status>().apply {
        put("minecraft", Status(true))
        put("satisfactory", Status(false))
        put("palworld", Status(true))
        put("teamspeak", Status(true))
    }

    /** Minecraft players by name; the online ones are servers["minecraft"].players. */
    val mcPlayers = ConcurrentHashMap<String, McPlayer>()

    /** Minecraft world time in ticks (1000 = day, 13000 = night). */
    @Volatile var mcTime: Long = 1000

    /** Every Minecraft console command that was applied, in order. */
    val mcConsole = CopyOnWriteArrayList<String>()

    init {
        mcPlayers["tester"] = McPlayer(
            "tester", money = BigDecimal("2500.00"), zakmoney = BigDecimal("1250.50"), deaths = 3, mobKills = 42,
            mineBlocks = 1834, animalsBred = 5, fishCaught = 7, sleepInBed = 12, x = 120.5, y = 70.0, z = -45.3,
            health = 18.5, food = 17.0, firstJoin = "12-03-2024 19:41",
        )
        mcPlayers["admin"] = McPlayer(
            "admin", money = BigDecimal("15000.00"), zakmoney = BigDecimal("4200.00"), deaths = 1, mobKills = 210,
            mineBlocks = 9120, animalsBred = 30, fishCaught = 14, sleepInBed = 40, x = -300.0, y = 64.0, z = 812.25,
            firstJoin = "01-01-2024 12:00",
        )
        minecraft().players.add("tester")
    }

    private fun minecraft(): Status = servers.getValue("minecraft")

    /** Names of the players on the Minecraft server now; empty while the server is down. */
    @Synchronized
    fun mcOnlinePlayers(): List<String> = minecraft().let { if (it.online) it.players.toList() else emptyList() }

    fun isMcOnline(name: String): Boolean = name in mcOnlinePlayers()

    /** A player joins (a new one gets a record with first join now) or leaves the Minecraft server. */
    @Synchronized
    fun setMcOnline(name: String, online: Boolean) {
        val players = minecraft().players
        players.remove(name)
        if (online) {
            mcPlayers.getOrPut(name) { McPlayer(name) }
            players.add(name)
        }
    }

    /** Starts a fly timer of [minutes] for an online player; returns null when done, else the error. */
    @Synchronized
    fun mcFlyTimer(name: String, minutes: Int): String? {
        val player = onlinePlayer(name) ?: return notOnline(name)
        player.flying = true
        player.flyUntil = System.currentTimeMillis() + minutes * 60_000L
        return null
    }

    /**
     * Runs one Minecraft console command. Returns null when it was applied (and recorded in
     * [mcConsole]), else the server's error message.
     */
    @Synchronized
    fun mcCommand(command: String): String? {
        if (!minecraft().online) return "Minecraft-server is offline"
        val args = command.trim().split(Regex("\\s+"))
        val error = when (args[0].lowercase()) {
            "economy" -> economy(args)
            "time" -> {
                val ticks = when (val t = args.getOrNull(2)) {
                    "day" -> 1000L
                    "night" -> 13000L
                    else -> t?.toLongOrNull()
                }
                if (args.getOrNull(1) != "set" || ticks == null || ticks < 0) usage(command) else { mcTime = ticks % 24000; null }
            }
            "heal" -> withOnline(args, 1) { it.health = 20.0; it.food = 20.0 }
            "spawn" -> withOnline(args, 1) { it.x = SPAWN_X; it.y = SPAWN_Y; it.z = SPAWN_Z }
            "fly" -> withOnline(args, 1) { it.flying = !it.canFly(); it.flyUntil = 0 }
            "gamemode" -> withOnline(args, 2) { it.gamemode = args[1].lowercase() }
            "kick" -> withOnline(args, 1) { minecraft().players.remove(it.name) }
            "ban" -> withPlayer(args, 1) { it.banned = true; minecraft().players.remove(it.name) }
            "jail" -> if (args.size < 3) usage(command) else withPlayer(args, 1) { it.jail = args[2] }
            "reload" -> null
            "restart" -> { minecraft().players.clear(); null }
            else -> "Onbekend commando: ${args[0]}"
        }
        if (error == null) mcConsole.add(command.trim())
        return error
    }

    /** economy take|give|set NAME AMOUNT on the player's cash; take fails when the cash is short. */
    private fun economy(args: List<String>): String? {
        val amount = args.getOrNull(3)?.toBigDecimalOrNull()
        if (args.size != 4 || amount == null || amount.signum() < 0) return usage(args.joinToString(" "))
        val player = mcPlayers[args[2]] ?: return notFound(args[2])
        when (args[1].lowercase()) {
            "take" -> {
                if (player.zakmoney < amount) return "${player.name} heeft onvoldoende saldo"
                player.zakmoney -= amount
            }
            "give" -> player.zakmoney += amount
            "set" -> player.zakmoney = amount
            else -> return usage(args.joinToString(" "))
        }
        return null
    }

    private fun withPlayer(args: List<String>, index: Int, apply: (McPlayer) -> Unit): String? {
        val name = args.getOrNull(index) ?: return usage(args.joinToString(" "))
        val player = mcPlayers[name] ?: return notFound(name)
        apply(player)
        return null
    }

    private fun withOnline(args: List<String>, index: Int, apply: (McPlayer) -> Unit): String? {
        val name = args.getOrNull(index) ?: return usage(args.joinToString(" "))
        val player = onlinePlayer(name) ?: return if (mcPlayers.containsKey(name)) notOnline(name) else notFound(name)
        apply(player)
        return null
    }

    private fun onlinePlayer(name: String): McPlayer? = if (isMcOnline(name)) mcPlayers[name] else null

    private fun notFound(name: String) = "Speler $name niet gevonden"

    private fun notOnline(name: String) = "Speler $name is niet online"

    private fun usage(command: String) = "Ongeldig commando: $command"

    companion object {
        const val SPAWN_X = 0.5
        const val SPAWN_Y = 64.0
        const val SPAWN_Z = 0.5
        val JOIN_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")

        /** Dutch notation as the economy plugin reports it: 1234.5 -> "1.234,50". */
        fun dutchMoney(value: BigDecimal): String =
            DecimalFormat("#,##0.00", DecimalFormatSymbols().apply {
                groupingSeparator = '.'
                decimalSeparator = ','
            }).format(value)
    }
}
