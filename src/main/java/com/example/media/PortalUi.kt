/*
 * Fills two card layouts by finding child views by id and setting their text, visibility and
 * alpha. Tile binding dims and disables the whole card when it is not enabled. Server-card binding
 * takes the status, player count, name list and optional action button from one ServerInfo. Every
 * view lookup is null-safe, so a layout without one of these views just skips that part.
 */
package com.example.media

import android.view.View
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

object PortalUi {

    fun bindTile(root: View, icon: String, label: String, sub: String, enabled: Boolean = true) {
        root.findViewById<TextView>(R.id.portal_tile_icon)?.text = icon
        root.findViewById<TextView>(R.id.portal_tile_label)?.text = label
        root.findViewById<TextView>(R.id.portal_tile_sub)?.text = sub
        root.alpha = if (enabled) 1f else 0.45f
        root.isEnabled = enabled
        root.isClickable = enabled
        (root as? MaterialCardView)?.isClickable = enabled
    }

    fun applyServerCard(
        root: View,
        icon: String,
        name: String,
        ip: String,
        info: ServerInfo,
        unitSingular: String,
        unitPlural: String,
        emptyOnlineText: String,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null
    ) {
        root.findViewById<TextView>(R.id.server_card_icon)?.text = icon
        root.findViewById<TextView>(R.id.server_card_name)?.text = name
        root.findViewById<TextView>(R.id.server_card_ip)?.text = ip

        val dot = root.findViewById<View>(R.id.server_card_dot)
        val status = root.findViewById<TextView>(R.id.server_card_status)
        val players = root.findViewById<TextView>(R.id.server_card_players)
        val names = root.findViewById<TextView>(R.id.server_card_names)
        val action = root.findViewById<MaterialButton>(R.id.server_card_action)

        dot?.setBackgroundResource(
            if (info.online) R.drawable.bg_status_dot_online
            else R.drawable.bg_status_dot_offline
        )

        status?.apply {
            text = if (info.online) "Online" else "Offline"
        }

        // Offline shows a dash; online with 1 player reads "1 <singular> online", 3 players "3
        // <plural> online", and zero players falls back to emptyOnlineText.
        players?.text = when {
            !info.online -> "—"
            info.players > 0 -> {
                val unit = if (info.players == 1) unitSingular else unitPlural
                "${info.players} $unit online"
            }
            else -> emptyOnlineText
        }

        // The name list is hidden when offline, even if info still holds names.
        if (info.names.isNotEmpty() && info.online) {
            names?.visibility = View.VISIBLE
            names?.text = info.names.joinToString("\n")
        } else {
            names?.visibility = View.GONE
        }

        // The button appears only when both label and callback are given, and the click checks
        // online status again.
        if (actionLabel != null && onAction != null) {
            action?.visibility = View.VISIBLE
            action?.text = actionLabel
            action?.isEnabled = info.online
            action?.alpha = if (info.online) 1f else 0.45f
            action?.setOnClickListener { if (info.online) onAction() }
        } else {
            action?.visibility = View.GONE
        }

        // Only offline cards that carry an action fade to 0.85; all others stay fully opaque.
        root.alpha = if (info.online || actionLabel == null) 1f else 0.85f
    }
}
