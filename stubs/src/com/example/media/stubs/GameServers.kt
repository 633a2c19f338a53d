// STAND-IN: the game servers (Minecraft, Satisfactory, Palworld, TeamSpeak) behind the portal API.
// No game server is rebuilt; this keeps what the API reports about them: online or not, players.
package com.example.media.stubs

import java.util.concurrent.ConcurrentHashMap

class GameServers {
    data class Status(var online: Boolean, val players: MutableList<String> = mutableListOf())

    val servers = ConcurrentHashMap<String, Status>().apply {
        put("minecraft", Status(true))
        put("satisfactory", Status(false))
        put("palworld", Status(true))
        put("teamspeak", Status(true))
    }
}
