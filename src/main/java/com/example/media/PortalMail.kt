/*
 * Derives a user's portal mail address: a non-blank stored or JSON address wins, otherwise the
 * trimmed, lowercased username is joined to the fixed domain.
 */
package com.example.media

import org.json.JSONObject

object PortalMail {

    /** Default mailbox domain. */
    private const val DOMAIN = "portal.example"

    fun fromUsername(username: String?): String? {
        val local = username?.trim()?.lowercase().orEmpty()
        // Null or blank usernames give null, never a bare "@domain" address.
        if (local.isEmpty()) return null
        return "$local@$DOMAIN"
    }

    fun parseFromUserJson(user: JSONObject): String? {
        if (!user.isNull("mail_address")) {
            val addr = user.optString("mail_address").trim()
            if (addr.isNotBlank()) return addr
        }
        return fromUsername(user.optString("username"))
    }

    fun resolve(stored: String?, username: String?): String? =
        stored?.trim()?.takeIf { it.isNotBlank() } ?: fromUsername(username)
}
