/*
 * Builds the start screen after login: a toolbar menu item to the account screen, five tiles that
 * each open an activity, and four server cards filled from one status request. onCreate binds
 * everything synchronously and then starts two coroutines on lifecycleScope. The first registers
 * the push token and is not awaited; the second is loadServers. Layout of tiles and cards is done
 * by PortalUi; this class supplies only icons, texts and targets.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/** The portal's start screen after login: tiles to each part of the app and the game servers' status. */
class HubActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub)

        val toolbar = findViewById<MaterialToolbar>(R.id.hub_toolbar)
        toolbar.inflateMenu(R.menu.menu_hub)
        // Returns true only for the account item, which marks the click as handled; any other item
        // returns false and passes on.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_account) {
                open(AccountActivity::class.java)
                true
            } else {
                false
            }
        }

        tile(R.id.hub_tile_media, "🎬", getString(R.string.portal_tile_media), getString(R.string.portal_tile_media_sub), FilmsActivity::class.java)
        // The mail tile's subtitle comes from the stored username through PortalMail.fromUsername,
        // and is empty when that gives null.
        tile(R.id.hub_tile_mail, "✉️", getString(R.string.portal_tile_mail), PortalMail.fromUsername(AuthRepository.storedUsername()).orEmpty(), MailActivity::class.java)
        tile(R.id.hub_tile_vpn, "🔒", getString(R.string.portal_tile_vpn), getString(R.string.portal_tile_vpn_sub), VpnActivity::class.java)
        tile(R.id.hub_tile_servers, "⛏️", getString(R.string.portal_tile_servers), getString(R.string.portal_tile_servers_sub), MinecraftActivity::class.java)
        tile(R.id.hub_tile_account, "👤", getString(R.string.portal_tile_account), getString(R.string.portal_tile_account_sub), AccountActivity::class.java)

        // Best-effort and not awaited: PushRegistrar itself skips the work without a session.
        lifecycleScope.launch { PushRegistrar.registerToken(this@HubActivity) }

        loadServers()
    }

    /**
     * Binds one tile through PortalUi and makes a click anywhere on its root open target.
     */
    private fun tile(id: Int, icon: String, label: String, sub: String, target: Class<*>) {
        val root = findViewById<View>(id)
        PortalUi.bindTile(root, icon, label, sub)
        root.setOnClickListener { open(target) }
    }

    private fun open(target: Class<*>) {
        startActivity(Intent(this, target))
    }

    private fun loadServers() {
        // As on the account screen, a missing session is sent as an empty id instead of skipping
        // the request.
        val sessionId = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            when (val r = PortalRepository.getServerStatus(sessionId)) {
                is PortalResult.Success -> {
                    val s = r.data
                    // This one empty-player text is shared by the three game cards; TeamSpeak gets
                    // its own empty text.
                    val players = getString(R.string.portal_server_empty_players)
                    // Only the Minecraft card gets a button label and a click action that opens
                    // its activity; the other three cards pass neither.
                    PortalUi.applyServerCard(
                        findViewById(R.id.server_mc), "⛏️", getString(R.string.portal_server_mc),
                        "portal.example:25565", s.minecraft, "speler", "spelers", players,
                        getString(R.string.portal_server_open_mc),
                    ) { open(MinecraftActivity::class.java) }
                    // Satisfactory, Palworld and TeamSpeak each show a status only, with no
                    // action.
                    PortalUi.applyServerCard(
                        findViewById(R.id.server_sat), "🏭", getString(R.string.portal_server_sat),
                        "portal.example:7777", s.satisfactory, "speler", "spelers", players,
                    )
                    PortalUi.applyServerCard(
                        findViewById(R.id.server_pw), "🐾", getString(R.string.portal_server_pw),
                        "portal.example:8211", s.palworld, "speler", "spelers", players,
                    )
                    // TeamSpeak counts "gebruiker"/"gebruikers" instead of players, given as
                    // singular and plural forms.
                    PortalUi.applyServerCard(
                        findViewById(R.id.server_ts), "🎧", getString(R.string.portal_server_ts),
                        "portal.example:9987", s.teamspeak, "gebruiker", "gebruikers",
                        getString(R.string.portal_server_empty_ts),
                    )
                }
                is PortalResult.Failure ->
                    Toast.makeText(this@HubActivity, r.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
