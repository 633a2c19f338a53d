package com.example.media

/** VPN account status as returned by the portal. */
data class VpnStatus(
    val hasAccount: Boolean,
    val username: String?,
    val clientIp: String?,
    val createdAt: String?,
    val qrCodeBase64: String?
)
