package com.example.media

/**
 * One player's Minecraft account data: balances as the server formats them (Dutch notation),
 * counters, position, health and food out of 20, first join, and whether the player is logged in.
 */
data class McPlayerStats(
    val money: String?,
    val zakmoney: String?,
    val deaths: Int,
    val mobKills: Int,
    val mineBlocks: Long,
    val animalsBred: Int,
    val fishCaught: Int,
    val sleepInBed: Int,
    val posX: Double,
    val posY: Double,
    val posZ: Double,
    val health: Double,
    val food: Double,
    val firstJoin: String?,
    val isLogged: Boolean
)
