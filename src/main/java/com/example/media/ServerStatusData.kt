/*
 * Groups the status snapshots of four named servers into one value.
 */
package com.example.media

data class ServerStatusData(
    val minecraft: ServerInfo,
    val satisfactory: ServerInfo,
    val palworld: ServerInfo,
    val teamspeak: ServerInfo
)
