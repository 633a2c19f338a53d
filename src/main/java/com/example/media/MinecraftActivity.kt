/*
 * Runs the Minecraft server portal screen, with a shop tab, an account tab, an info tab and an
 * admin tab that appears only for admins. refreshAll uses the AuthRepository session to load
 * online players and account data through MinecraftRepository. The account data is stored in
 * playerStats, which drives the shop balances, the buy buttons and the stats grid. The admin
 * search waits for a pause in typing, fills McAdminUserAdapter, and a tapped user opens a dialog
 * of commands sent through executeAdminCommand. Both adapters must be created in onCreate before
 * the setup calls and refreshAll, because later callbacks use them.
 */
package com.example.media

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MinecraftActivity : AppCompatActivity() {

    /**
     * Holds the last account data that loaded successfully and is null until then. A failed fetch
     * keeps the old value, and buyShopItem and updateShopUi both read it.
     */
    private var playerStats: McPlayerStats? = null
    /**
     * Player names from the last successful online fetch, joined into the status line.
     */
    private var onlinePlayers: List<String> = emptyList()
    /**
     * The pending debounced search, cancelled on every text change so only the newest query can
     * reach the server.
     */
    private var searchJob: Job? = null
    private var selectedAdminUser: McSearchUser? = null
    private lateinit var adminResultsAdapter: McAdminUserAdapter

    private lateinit var shopAdapter: McShopAdapter

    /**
     * Returns an empty string when there is no session, and refreshAll treats that as signed out.
     */
    private fun sessionId(): String = AuthRepository.sessionId().orEmpty()

    private fun username(): String = AuthRepository.storedUsername().orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // With false the status bar icons are drawn light, to suit a dark background now that
        // content is drawn edge to edge.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_minecraft)

        // Because the layout is edge to edge, the root is padded by the system bar insets so
        // content stays clear of the bars. The insets are returned unconsumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.minecraft_root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        NavigationHelper.setupToolbarBack(toolbar, this, getString(R.string.portal_server_mc))

        // The shop row's buy callback leads to buyShopItem, which checks all purchase conditions
        // again itself.
        shopAdapter = McShopAdapter { item -> buyShopItem(item) }
        findViewById<RecyclerView>(R.id.mc_shop_list).apply {
            layoutManager = LinearLayoutManager(this@MinecraftActivity)
            adapter = shopAdapter
        }

        // Tapping a search result remembers that user and opens the per-user command dialog.
        adminResultsAdapter = McAdminUserAdapter { user ->
            selectedAdminUser = user
            showAdminUserActions(user)
        }
        findViewById<RecyclerView>(R.id.mc_admin_search_results).apply {
            layoutManager = LinearLayoutManager(this@MinecraftActivity)
            adapter = adminResultsAdapter
        }

        setupMainTabs()
        setupInfoTabs()
        setupAdminActions()
        setupAdminSearch()
        // onResume also calls refreshAll, so a first start loads data twice and every return to
        // the screen reloads it.
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    private fun setupMainTabs() {
        val tabs = findViewById<TabLayout>(R.id.mc_tabs)
        tabs.addTab(tabs.newTab().setText(R.string.mc_tab_shop))
        tabs.addTab(tabs.newTab().setText(R.string.mc_tab_account))
        tabs.addTab(tabs.newTab().setText(R.string.mc_tab_info))
        // The admin tab is added only for admins, and it takes position 3, which showPanel maps to
        // the admin panel. Non-admins have no tab at position 3, so that panel stays hidden for
        // them.
        if (AuthRepository.isCurrentUserAdmin()) {
            tabs.addTab(tabs.newTab().setText(R.string.mc_tab_admin))
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showPanel(tab.position)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })
        // Adding the first tab selects it before the listener is attached, so the listener never
        // fires for it and the initial panel is set here.
        showPanel(0)
    }

    /**
     * Exactly one panel is visible for indices 0 to 3, and any other index hides all four.
     */
    private fun showPanel(index: Int) {
        findViewById<View>(R.id.mc_panel_shop).isVisible = index == 0
        findViewById<View>(R.id.mc_panel_account).isVisible = index == 1
        findViewById<View>(R.id.mc_panel_info).isVisible = index == 2
        findViewById<View>(R.id.mc_panel_admin).isVisible = index == 3
    }

    private fun setupInfoTabs() {
        val tabs = findViewById<TabLayout>(R.id.mc_info_tabs)
        // Labels and bodies are matched by index, because tab.position indexes bodies directly.
        // Both lists need the same length and order.
        val labels = listOf("Commands", "Info", "Regels", "Tutorial")
        val bodies = listOf(
            R.string.mc_info_commands,
            R.string.mc_info_details,
            R.string.mc_info_rules,
            R.string.mc_info_tutorial
        )
        labels.forEach { tabs.addTab(tabs.newTab().setText(it)) }
        val body = findViewById<TextView>(R.id.mc_info_body)
        // The first tab is selected automatically before the listener exists, so its body is set
        // by hand.
        body.setText(bodies[0])
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                body.setText(bodies[tab.position])
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })
    }

    private fun setupAdminActions() {
        val group = findViewById<ChipGroup>(R.id.mc_admin_actions)
        // Each id is passed to runServerAdminAction, which maps it to a command. An id with no
        // branch there makes its chip do nothing.
        val actions = listOf(
            "day" to getString(R.string.mc_admin_day),
            "night" to getString(R.string.mc_admin_night),
            "reload" to getString(R.string.mc_admin_reload),
            "restart" to getString(R.string.mc_admin_restart)
        )
        actions.forEach { (id, label) ->
            group.addView(
                Chip(this).apply {
                    text = label
                    setOnClickListener { runServerAdminAction(id) }
                }
            )
        }
    }

    private fun setupAdminSearch() {
        findViewById<TextInputEditText>(R.id.mc_admin_search).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // The old job is cancelled even for queries that are too short, so a late
                    // result cannot refill a list that has just been cleared.
                    searchJob?.cancel()
                    val query = s?.toString()?.trim().orEmpty()
                    // The query is trimmed first, so " a " becomes "a" with length 1, and the
                    // results are cleared and hidden.
                    if (query.length < 2) {
                        adminResultsAdapter.submit(emptyList())
                        findViewById<View>(R.id.mc_admin_search_results).isVisible = false
                        return
                    }
                    // If "st" and then "ste" are typed within 300 ms, the first job is cancelled
                    // during its delay and only "ste" is sent.
                    searchJob = lifecycleScope.launch {
                        // Debounce typing before querying the server
                        delay(300)
                        // On failure the previous results stay. A successful empty list hides the
                        // results view.
                        when (val result = MinecraftRepository.searchUsersAdmin(sessionId(), query)) {
                            is PortalResult.Success -> {
                                adminResultsAdapter.submit(result.data)
                                findViewById<View>(R.id.mc_admin_search_results).isVisible =
                                    result.data.isNotEmpty()
                            }
                            is PortalResult.Failure -> Unit
                        }
                    }
                }
            }
        )
    }

    private fun refreshAll() {
        val sid = sessionId()
        // With no session the screen closes without any network call.
        if (sid.isEmpty()) {
            finish()
            return
        }
        lifecycleScope.launch {
            // The first element of the returned pair goes into the line as is. The second is the
            // name list, and an empty list shows a dash.
            when (val online = MinecraftRepository.fetchOnlinePlayers(sid)) {
                is PortalResult.Success -> {
                    onlinePlayers = online.data.second
                    findViewById<TextView>(R.id.mc_online_status).text =
                        getString(
                            R.string.mc_online_line,
                            online.data.first,
                            onlinePlayers.joinToString(", ").ifBlank { "—" }
                        )
                }
                is PortalResult.Failure -> Unit
            }
            // Runs after the online fetch in the same coroutine, so the two requests are
            // sequential. On failure the previous stats and UI are left as they were.
            when (val account = MinecraftRepository.fetchAccountData(sid)) {
                is PortalResult.Success -> {
                    playerStats = account.data
                    updateShopUi()
                    renderStats(account.data)
                }
                is PortalResult.Failure -> Unit
            }
        }
    }

    private fun updateShopUi() {
        val stats = playerStats
        // The balances are shown as the raw strings from the stats, with a dash when there are no
        // stats or the field is null.
        val bank = stats?.money ?: "—"
        val cash = stats?.zakmoney ?: "—"
        findViewById<TextView>(R.id.mc_shop_balances).text =
            getString(R.string.mc_shop_balances, bank, cash)
        // The shop counts as offline unless stats exist and isLogged is true. The cooldown is read
        // once per refresh, and every row is rebound with these values.
        shopAdapter.isOnline = stats?.isLogged == true
        shopAdapter.globalCooldownSec = McShopCooldown.globalRemainingSec(this)
        shopAdapter.notifyDataSetChanged()
    }

    private fun renderStats(stats: McPlayerStats?) {
        val grid = findViewById<GridLayout>(R.id.mc_stats_grid)
        // The grid is cleared first so repeated refreshes do not stack cards. Null stats produce a
        // single placeholder card.
        grid.removeAllViews()
        if (stats == null) {
            addStat(grid, getString(R.string.mc_stat_none), "—")
            return
        }
        addStat(grid, getString(R.string.mc_stat_bank), stats.money ?: "—")
        addStat(grid, getString(R.string.mc_stat_cash), stats.zakmoney ?: "—")
        addStat(grid, getString(R.string.mc_stat_deaths), stats.deaths.toString())
        addStat(grid, getString(R.string.mc_stat_mobs), stats.mobKills.toString())
        addStat(grid, getString(R.string.mc_stat_blocks), stats.mineBlocks.toString())
        addStat(grid, getString(R.string.mc_stat_animals), stats.animalsBred.toString())
        addStat(grid, getString(R.string.mc_stat_fish), stats.fishCaught.toString())
        addStat(grid, getString(R.string.mc_stat_sleep), stats.sleepInBed.toString())
        addStat(
            grid,
            getString(R.string.mc_stat_loc),
            "${stats.posX.toInt()}, ${stats.posY.toInt()}, ${stats.posZ.toInt()}"
        )
        // Health and food are truncated and shown out of a fixed 20, so 17.5 becomes "17/20".
        addStat(grid, getString(R.string.mc_stat_hp), "${stats.health.toInt()}/20")
        addStat(grid, getString(R.string.mc_stat_food), "${stats.food.toInt()}/20")
        addStat(grid, getString(R.string.mc_stat_join), stats.firstJoin ?: "—")
    }

    private fun addStat(grid: GridLayout, label: String, value: String) {
        val card = LayoutInflater.from(this).inflate(R.layout.item_mc_stat, grid, false)
        card.findViewById<TextView>(R.id.mc_stat_label).text = label
        card.findViewById<TextView>(R.id.mc_stat_value).text = value
        // A width of 0 with weight 1 makes the cards share each row's width equally. The margins
        // are in pixels.
        val params = GridLayout.LayoutParams().apply {
            width = 0
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            setMargins(6, 6, 6, 6)
        }
        grid.addView(card, params)
    }

    /**
     * The checks run in order: stats loaded, player logged in, no cooldown, enough cash. Each
     * failure shows a toast and stops before the confirm dialog, and the cooldown is read fresh
     * here rather than taken from the adapter.
     */
    private fun buyShopItem(item: McShopItem) {
        val stats = playerStats ?: run {
            Toast.makeText(this, R.string.mc_shop_offline, Toast.LENGTH_LONG).show()
            return
        }
        if (!stats.isLogged) {
            Toast.makeText(this, R.string.mc_shop_offline, Toast.LENGTH_LONG).show()
            return
        }
        if (McShopCooldown.globalRemainingSec(this) > 0) {
            Toast.makeText(this, R.string.mc_shop_cooldown, Toast.LENGTH_SHORT).show()
            return
        }
        // Cash is parsed from the zakmoney string and compared with the integer price. With cash
        // 49.9 and price 50 the purchase is refused and the toast shows 49.
        val cash = MinecraftRepository.parseDutchNumber(stats.zakmoney)
        if (cash < item.price) {
            Toast.makeText(
                this,
                getString(R.string.mc_shop_insufficient, cash.toLong()),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The price label uses the same format as the shop rows, so changes need to be made in
        // both places.
        val priceLabel = if (item.price == 0) "Gratis" else "€${item.price}"
        MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setTitle("${item.emoji} ${item.label}")
            .setMessage(getString(R.string.mc_shop_confirm, priceLabel))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.mc_shop_buy) { _, _ ->
                lifecycleScope.launch {
                    executeShopPurchase(item)
                }
            }
            .show()
    }

    /**
     * Sends each command from shopCommands in order and stops at the first failure with its
     * message. Commands already sent before a failure are not undone here, and no cooldown starts.
     */
    private suspend fun executeShopPurchase(item: McShopItem) {
        val sid = sessionId()
        val user = username()
        val commands = MinecraftRepository.shopCommands(item.id, user)
        // With no commands it returns silently, with no toast and no cooldown.
        if (commands.isEmpty()) return

        for (cmd in commands) {
            when (val result = MinecraftRepository.economyCommand(sid, user, cmd)) {
                is PortalResult.Failure -> {
                    Toast.makeText(this@MinecraftActivity, result.message, Toast.LENGTH_LONG).show()
                    return
                }
                is PortalResult.Success -> Unit
            }
        }
        // Fly items also start a server-side fly timer
        when (item.id) {
            "fly15" -> MinecraftRepository.flyTimer(sid, user, false)
            "fly30" -> MinecraftRepository.flyTimer(sid, user, true)
        }
        // The cooldown starts only after every command succeeds. refreshAll then reloads the stats
        // and reads the cooldown again, which disables the buttons.
        McShopCooldown.startGlobal(this@MinecraftActivity)
        Toast.makeText(this@MinecraftActivity, R.string.mc_shop_success, Toast.LENGTH_SHORT).show()
        refreshAll()
    }

    private fun runServerAdminAction(action: String) {
        // An unknown action id returns without showing a dialog.
        val command = when (action) {
            "day" -> "time set day"
            "night" -> "time set night"
            "reload" -> "reload"
            "restart" -> "restart"
            else -> return
        }
        // Reload and restart have their own confirmation text, and day and night use the generic
        // text with the command filled in.
        val message = when (action) {
            "reload" -> getString(R.string.mc_admin_confirm_reload)
            "restart" -> getString(R.string.mc_admin_confirm_restart)
            else -> getString(R.string.mc_admin_confirm_generic, command)
        }
        MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                lifecycleScope.launch { runAdminCommand(command) }
            }
            .show()
    }

    private fun showAdminUserActions(user: McSearchUser) {
        val actions = arrayOf(
            getString(R.string.mc_admin_heal),
            getString(R.string.mc_admin_kick),
            getString(R.string.mc_admin_ban),
            getString(R.string.mc_admin_jail),
            getString(R.string.mc_admin_fly),
            getString(R.string.mc_admin_gamemode)
        )
        MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setTitle(user.username)
            .setItems(actions) { _, which ->
                val command = when (which) {
                    0 -> "heal ${user.username}"
                    1 -> "kick ${user.username} Admin kick"
                    2 -> "ban ${user.username} Admin ban"
                    3 -> "jail ${user.username} 1 5 minuten"
                    4 -> "fly ${user.username}"
                    5 -> "gamemode creative ${user.username}"
                    else -> return@setItems
                }
                // These user commands run straight away, with no second confirmation, unlike the
                // server chips.
                lifecycleScope.launch { runAdminCommand(command) }
            }
            .show()
    }

    private suspend fun runAdminCommand(command: String) {
        // The session and username are read at call time, not when the dialog opened.
        when (val result = MinecraftRepository.executeAdminCommand(sessionId(), username(), command)) {
            is PortalResult.Success ->
                Toast.makeText(this@MinecraftActivity, R.string.mc_admin_ok, Toast.LENGTH_SHORT).show()
            is PortalResult.Failure ->
                Toast.makeText(this@MinecraftActivity, result.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rows come straight from MinecraftRepository.shopItems, so the adapter keeps no list of its
     * own.
     */
    private class McShopAdapter(
        private val onBuy: (McShopItem) -> Unit
    ) : RecyclerView.Adapter<McShopAdapter.VH>() {

        /**
         * Both values are set by updateShopUi before it rebinds, and the defaults show every row
         * as offline.
         */
        var isOnline = false
        var globalCooldownSec = 0

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val emoji: TextView = v.findViewById(R.id.mc_shop_emoji)
            val label: TextView = v.findViewById(R.id.mc_shop_label)
            val price: TextView = v.findViewById(R.id.mc_shop_price)
            val buy: MaterialButton = v.findViewById(R.id.mc_shop_buy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_mc_shop, parent, false)
            return VH(v)
        }

        override fun getItemCount() = MinecraftRepository.shopItems.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = MinecraftRepository.shopItems[position]
            holder.emoji.text = item.emoji
            holder.label.text = item.label
            holder.price.text = if (item.price == 0) "Gratis" else "€${item.price}"
            // When online with a 42 second cooldown, the button is disabled at alpha 0.45 and
            // reads "42s". The offline text takes priority over the cooldown text.
            val canBuy = isOnline && globalCooldownSec <= 0
            holder.buy.isEnabled = canBuy
            holder.buy.alpha = if (canBuy) 1f else 0.45f
            holder.buy.text = when {
                !isOnline -> holder.itemView.context.getString(R.string.mc_shop_offline_btn)
                globalCooldownSec > 0 -> "${globalCooldownSec}s"
                else -> holder.itemView.context.getString(R.string.mc_shop_buy)
            }
            // The guard uses canBuy as captured at bind time, and that value only changes on the
            // next rebind.
            holder.buy.setOnClickListener { if (canBuy) onBuy(item) }
        }
    }

    private class McAdminUserAdapter(
        private val onClick: (McSearchUser) -> Unit
    ) : RecyclerView.Adapter<McAdminUserAdapter.VH>() {

        private var items: List<McSearchUser> = emptyList()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val text: TextView = v.findViewById(android.R.id.text1)
        }

        /**
         * Replaces the whole list and rebinds every row.
         */
        fun submit(list: List<McSearchUser>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
            (v as TextView).setTextColor(parent.context.getColor(R.color.portal_text))
            return VH(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val user = items[position]
            // The marker before the name depends only on the online flag.
            val prefix = if (user.online) "🟢" else "⚫"
            holder.text.text = "$prefix ${user.username}"
            // The listener is set again on each bind, so it always passes the user currently shown
            // in that row.
            holder.itemView.setOnClickListener { onClick(user) }
        }
    }
}
