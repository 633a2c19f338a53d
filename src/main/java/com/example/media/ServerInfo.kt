/*
 * Snapshot of one server: reachability, player count and, optionally, player names.
 */
package com.example.media

data class ServerInfo(
    val online: Boolean,
    val players: Int,
    val names: List<String> = emptyList()
)
