/*
 * Drives MinecraftActivity under Robolectric as a user reaches it from HubActivity's servers tile,
 * and checks it against the game data in TestEnv.stub.games. Helpers create a fresh logged-in
 * user, start the activity from the hub, read stat and shop rows out of their views, and step the
 * main looper one task at a time. Each test first sets game state, then opens the screen and waits
 * for the content it needs. It then acts through clicks and dialogs and checks both the views and
 * the stub's player money, console log and time.
 */
package com.example.media

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.media.stubs.GameServers
import com.example.media.stubs.PortalStub
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MinecraftTest {
    /**
     * This is a getter, so every access reads TestEnv.stub again instead of keeping a value
     * captured when the test instance was built.
     */
    private val games get() = TestEnv.stub.games
    /**
     * Resolves app string resources with format arguments, so assertions compare against the same
     * formatted text the activity shows.
     */
    private fun str(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    /** A new portal user with a Minecraft player holding [cash], logged in. */
    private fun newPlayer(cash: String, online: Boolean = true): String {
        // The first eight characters of a random UUID keep each new user name distinct among tests
        // that share one stub.
        val name = "mc" + UUID.randomUUID().toString().take(8)
        TestEnv.stub.addUser(PortalStub.User(name, "pw", null))
        // setMcOnline(name, true) runs before the mcPlayers lookup on the next line, whose
        // getValue throws if the name has no entry yet.
        games.setMcOnline(name, true)
        // Cash is parsed from a string so amounts like "1234.50" keep their scale of two, which
        // matters because BigDecimal equality in the later assertions compares scale as well as
        // value.
        games.mcPlayers.getValue(name).zakmoney = BigDecimal(cash)
        // With online=false the player keeps its cash but is switched offline before login.
        if (!online) games.setMcOnline(name, false)
        TestEnv.login(name)
        return name
    }

    /** MinecraftActivity as the hub's Minecraft tile starts it. */
    private fun openFromHub(): MinecraftActivity = startFromHub().get()

    /**
     * Clicks the hub's servers tile and asserts that it fired an Intent for MinecraftActivity. It
     * then builds that activity from the same Intent, so whatever the hub put in it reaches the
     * screen. The controller is returned so a test can later pause and resume the activity.
     */
    private fun startFromHub(): ActivityController<MinecraftActivity> {
        val hub = Robolectric.buildActivity(HubActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.hub_tile_servers).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so a later call only
        // sees activities started after this one.
        val intent: Intent = shadowOf(hub).nextStartedActivity
        assertEquals(MinecraftActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MinecraftActivity::class.java, intent).setup()
    }

    /**
     * Returns the value text of the grid row whose label equals the given string resource. It
     * returns null while no such row exists, which lets callers poll on it.
     */
    private fun MinecraftActivity.statValue(label: Int): String? {
        val grid = findViewById<GridLayout>(R.id.mc_stats_grid)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.mc_stat_label).text == str(label) }
            ?.findViewById<TextView>(R.id.mc_stat_value)?.text?.toString()
    }

    /**
     * RecyclerView adds no child rows until it is laid out, so the list is measured and laid out
     * in a 1080x1920 box before its children are searched. first throws if no row carries the
     * label.
     */
    private fun MinecraftActivity.shopButton(label: String): MaterialButton {
        val list = findViewById<RecyclerView>(R.id.mc_shop_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.mc_shop_label).text == label }
            .findViewById(R.id.mc_shop_buy)
    }

    /**
     * Runs main-looper tasks one at a time until [condition] holds, so the test acts right after the
     * task that made it true (before any redraw posted by that task), as a quick tap would.
     */
    private fun stepUntil(message: String, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // A 15 second wall-clock limit turns a condition that never holds into an AssertionError
        // that names the message.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $message")
            // When the queue is empty the test sleeps 5 ms so background work can post more tasks.
            // Otherwise it runs exactly one task and rechecks, never draining the queue in one go.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun showsOnlinePlayersAndOwnStats() {
        TestEnv.login("tester")
        games.setMcOnline("tester", true)
        val activity = openFromHub()
        val online = activity.findViewById<TextView>(R.id.mc_online_status)
        // Both the join stat and the online line must be filled before any assertion runs, so
        // neither view is read while still empty.
        TestEnv.waitUntil(message = "stats") { activity.statValue(R.string.mc_stat_join) != null && online.text.isNotEmpty() }
        val names = games.mcOnlinePlayers()
        // The expected line is built from the stub's own online list: its size and its names
        // joined by ", ".
        assertEquals(str(R.string.mc_online_line, names.size, names.joinToString(", ")), online.text.toString())
        val tester = games.mcPlayers.getValue("tester")
        // These fixed strings are the stats the stub holds for tester, while cash goes through
        // GameServers.dutchMoney so it is formatted the same way the screen formats it.
        assertEquals("12-03-2024 19:41", activity.statValue(R.string.mc_stat_join))
        assertEquals("1834", activity.statValue(R.string.mc_stat_blocks))
        assertEquals("120, 70, -45", activity.statValue(R.string.mc_stat_loc))
        assertEquals(GameServers.dutchMoney(tester.zakmoney), activity.statValue(R.string.mc_stat_cash))
        // a non-admin has no admin tab
        assertEquals(3, activity.findViewById<TabLayout>(R.id.mc_tabs).tabCount)
    }

    @Test
    fun healPurchaseTakesCashStartsCooldownAndRefusesSecondBuy() {
        val name = newPlayer("1234.50")
        val activity = openFromHub()
        // A buy button reading mc_shop_buy marks the row as buyable, as opposed to showing a
        // cooldown or offline label.
        TestEnv.waitUntil(message = "shop ready") { activity.shopButton("Heal").text == str(R.string.mc_shop_buy) }
        val heal = activity.shopButton("Heal")
        heal.performClick()
        confirmLatestDialog()
        // stepUntil is used rather than waitUntil so that the second tap below lands right after
        // the success task, before the button is redrawn.
        stepUntil("purchase") { ShadowToast.getTextOfLatestToast() == str(R.string.mc_shop_success) }
        // 1234.50 minus 1184.50 shows the Heal purchase charged 150.00.
        assertEquals(BigDecimal("1184.50"), games.mcPlayers.getValue(name).zakmoney)
        assertTrue("heal $name" in games.mcConsole)
        // tapped again before the screen caught up: the cooldown refuses it
        heal.performClick()
        // The refusal toast is checked right after the click with no waiting, so the click itself
        // shows it.
        assertEquals(str(R.string.mc_shop_cooldown), ShadowToast.getTextOfLatestToast())
        // The regex accepts 50 to 60 seconds remaining, leaving room for time spent between the
        // purchase and this check.
        TestEnv.waitUntil(message = "cooldown shown") { activity.shopButton("Heal").text.matches(Regex("(5\\d|60)s")) }
        assertFalse(activity.shopButton("Heal").isEnabled)
        // The balance is unchanged, so the refused tap charged nothing.
        assertEquals(BigDecimal("1184.50"), games.mcPlayers.getValue(name).zakmoney)
    }

    @Test
    fun shopRefusesShortCashAndOfflinePlayer() {
        // Thirty in cash is too little for Heal. The click is refused with a toast formatted with
        // 30, and no confirmation dialog opens.
        newPlayer("30")
        val activity = openFromHub()
        TestEnv.waitUntil(message = "shop ready") { activity.shopButton("Heal").text == str(R.string.mc_shop_buy) }
        activity.shopButton("Heal").performClick()
        assertEquals(str(R.string.mc_shop_insufficient, 30), ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())

        // the player leaves the game; back on the screen, a tap before the list caught up is refused
        val name = newPlayer("5000")
        // The controller is kept so the activity can later be paused and resumed.
        val controller = startFromHub()
        val offline = controller.get()
        TestEnv.waitUntil(message = "shop ready") { offline.shopButton("Heal").text == str(R.string.mc_shop_buy) }
        val heal = offline.shopButton("Heal")
        // The player goes offline and its cash changes in the stub after the Heal button was
        // captured, so the captured row still shows the buyable state.
        games.setMcOnline(name, false)
        games.mcPlayers.getValue(name).zakmoney = BigDecimal("4999")
        // Pause then resume makes the screen reload. The new balance 4999 appears as "4.999,00",
        // with a dot for thousands and a comma for decimals.
        controller.pause().resume()
        val balances = offline.findViewById<TextView>(R.id.mc_shop_balances)
        // stepUntil stops right after the balance updates, so the tap below uses a button fetched
        // before the refresh.
        stepUntil("refresh") { balances.text.contains("4.999,00") }
        heal.performClick()
        assertEquals(str(R.string.mc_shop_offline), ShadowToast.getTextOfLatestToast())
        // Re-laying out the list shows the row now carries the offline label and is disabled.
        assertEquals(str(R.string.mc_shop_offline_btn), offline.shopButton("Heal").text)
        assertFalse(offline.shopButton("Heal").isEnabled)
        // The stub still holds 4999, so the refused tap charged nothing.
        assertEquals(BigDecimal("4999"), games.mcPlayers.getValue(name).zakmoney)
    }

    @Test
    fun infoTabsSwitchTexts() {
        TestEnv.login("tester")
        val activity = openFromHub()
        val tabs = activity.findViewById<TabLayout>(R.id.mc_info_tabs)
        val body = activity.findViewById<TextView>(R.id.mc_info_body)
        // The commands text shows by default. Tabs 2 and 3 switch to rules and tutorial, and tab 1
        // is not checked here.
        assertEquals(str(R.string.mc_info_commands), body.text.toString())
        tabs.getTabAt(2)!!.select()
        assertEquals(str(R.string.mc_info_rules), body.text.toString())
        tabs.getTabAt(3)!!.select()
        assertEquals(str(R.string.mc_info_tutorial), body.text.toString())
    }

    @Test
    fun adminSearchesUserHealsThemAndSetsDay() {
        TestEnv.login("admin")
        games.setMcOnline("tester", true)
        // Health 5.0 and time 13000 give the heal and day actions something to change: heal brings
        // health to 20.0 and day sets time to 1000.
        games.mcPlayers.getValue("tester").health = 5.0
        games.mcTime = 13000
        val activity = openFromHub()
        val tabs = activity.findViewById<TabLayout>(R.id.mc_tabs)
        // Logged in as admin there are four tabs, and the admin panel sits at index 3.
        assertEquals(4, tabs.tabCount)
        tabs.getTabAt(3)!!.select()
        assertTrue(activity.findViewById<View>(R.id.mc_panel_admin).isShown)

        val search = activity.findViewById<TextInputEditText>(R.id.mc_admin_search)
        // Typing two characters starts a search. Each wait round idles the main looper for 300 ms
        // so any search posted with a delay gets to run.
        search.setText("te")
        val results = activity.findViewById<RecyclerView>(R.id.mc_admin_search_results)
        TestEnv.waitUntil(message = "search results") {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            results.visibility == View.VISIBLE
        }
        results.measure(0, 0)
        results.layout(0, 0, 1080, 1920)
        // Rows are laid out first as in shopButton. Each child is cast to TextView, and tester's
        // row carries a marker before the name.
        val row = (0 until results.childCount).map { results.getChildAt(it) as TextView }
            .first { it.text.toString() == "🟢 tester" }
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        TestEnv.waitUntil(message = "heal") { games.mcPlayers.getValue("tester").health == 20.0 }
        assertEquals("heal tester", games.mcConsole.last())
        // one character clears and hides the results
        search.setText("t")
        assertEquals(View.GONE, results.visibility)

        // The day chip is found by its label among the ChipGroup's children, and it asks for
        // confirmation before acting.
        val chips = activity.findViewById<ChipGroup>(R.id.mc_admin_actions)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }
            .first { it.text == str(R.string.mc_admin_day) }.performClick()
        confirmLatestDialog()
        TestEnv.waitUntil(message = "day") { games.mcTime == 1000L }
        assertEquals("time set day", games.mcConsole.last())
        assertEquals(str(R.string.mc_admin_ok), ShadowToast.getTextOfLatestToast())
    }
}
