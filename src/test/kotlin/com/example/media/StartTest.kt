/*
 * Drives LoginActivity and HubActivity under Robolectric against TestEnv.stub. It covers login,
 * error messages, registration, skipping the form with a stored session, the hub's server cards
 * and tiles, and the app-version blocker. Small extension helpers read, type into and click views
 * by id. waitForHubStart waits until the login screen starts an activity, then takes that Intent
 * and checks that it targets HubActivity. The version test resets the stub policy and
 * AppVersionChecker's cached fields in a finally block.
 */
package com.example.media

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LoginActivity and HubActivity against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val stub = TestEnv.stub

    private fun startLogin(intent: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LoginActivity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * shown means VISIBLE on the view itself, unlike View.isShown, which also requires visible
     * ancestors.
     */
    private fun LoginActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun waitForForm(a: LoginActivity) = TestEnv.waitUntil(message = "login form") { a.shown(R.id.login_card) }

    private fun waitForHubStart(a: LoginActivity): Intent {
        // peekNextStartedActivity leaves the intent queued, so the nextStartedActivity call that
        // follows can take and check it.
        TestEnv.waitUntil(message = "hub started") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.also { assertEquals(HubActivity::class.java.name, it.component?.className) }
    }

    @Test
    fun loginWithStandInUserOpensHubWithTilesAndServerCards() {
        val login = startLogin()
        waitForForm(login)
        login.type(R.id.input_username, "tester")
        login.type(R.id.input_password, "secret")
        // Ticking remember makes getRememberedCredentials return the pair afterwards.
        // registerThenLogIn leaves it off and gets two nulls.
        login.findViewById<TextView>(R.id.checkbox_remember).performClick()
        login.click(R.id.button_login)
        val hubIntent = waitForHubStart(login)
        assertEquals("tester", AuthRepository.storedUsername())
        assertEquals("tester" to "secret", AuthRepository.getRememberedCredentials())

        val hub = Robolectric.buildActivity(HubActivity::class.java, hubIntent).setup().get()
        // Each card id maps to its server name in the stub, which is used both to look up the
        // expected state and as the assertion message.
        val cards = mapOf(R.id.server_mc to "minecraft", R.id.server_sat to "satisfactory", R.id.server_pw to "palworld", R.id.server_ts to "teamspeak")
        fun status(card: Int) = hub.findViewById<View>(card).findViewById<TextView>(R.id.server_card_status).text.toString()
        TestEnv.waitUntil(message = "server cards") { cards.keys.all { status(it).isNotEmpty() } }
        cards.forEach { (card, name) ->
            assertEquals(name, if (stub.games.servers.getValue(name).online) "Online" else "Offline", status(card))
        }
        // The servers card's action must be visible and opens MinecraftActivity.
        val mcAction = hub.findViewById<View>(R.id.server_mc).findViewById<View>(R.id.server_card_action)
        assertTrue(mcAction.isShown)
        mcAction.performClick()
        assertEquals(MinecraftActivity::class.java.name, shadowOf(hub).nextStartedActivity.component?.className)

        val tiles = mapOf(
            R.id.hub_tile_media to FilmsActivity::class.java, R.id.hub_tile_mail to MailActivity::class.java,
            R.id.hub_tile_vpn to VpnActivity::class.java, R.id.hub_tile_servers to MinecraftActivity::class.java,
            R.id.hub_tile_account to AccountActivity::class.java,
        )
        // Each tile click starts one activity, taken off the queue before the next tile is
        // clicked.
        tiles.forEach { (id, target) ->
            hub.findViewById<View>(id).performClick()
            assertEquals(target.name, shadowOf(hub).nextStartedActivity.component?.className)
        }
        val mailTile = hub.findViewById<View>(R.id.hub_tile_mail)
        assertEquals("Mail", mailTile.findViewById<TextView>(R.id.portal_tile_label).text.toString())
        // The mail tile's subtitle shows the stub user's address.
        assertEquals("tester@portal.example", mailTile.findViewById<TextView>(R.id.portal_tile_sub).text.toString())
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowTheirMessages() {
        val login = startLogin()
        waitForForm(login)
        login.click(R.id.button_login)
        // The empty form is rejected locally, so the message is checked without waiting. The wrong
        // password then waits for the server's own message text.
        assertEquals(login.getString(R.string.login_error_empty), login.text(R.id.login_error))
        login.type(R.id.input_username, "tester")
        login.type(R.id.input_password, "wrong")
        login.click(R.id.button_login)
        TestEnv.waitUntil(message = "server message") { login.text(R.id.login_error) == "Onjuiste gebruikersnaam of wachtwoord" }
        assertTrue(login.shown(R.id.login_error))
        // No hub start and no stored session follow a failed login.
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(AuthRepository.sessionId())
    }

    @Test
    fun storedSessionSkipsTheFormOnlyWhileItValidates() {
        // With a valid session stored, the login screen goes straight to the hub and never shows
        // the card.
        TestEnv.login("tester")
        val skipped = startLogin()
        waitForHubStart(skipped)
        assertFalse(skipped.shown(R.id.login_card))

        // A session id the stub does not accept sends the screen back to the form instead of the
        // hub.
        AuthRepository.storeSession("expired-session", PortalUser("tester", null, null, false, true))
        val form = startLogin()
        waitForForm(form)
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun registerThenLogIn() {
        val login = startLogin()
        waitForForm(login)
        login.click(R.id.login_tab_register)
        assertTrue(login.shown(R.id.login_panel_register))
        assertFalse(login.shown(R.id.login_panel_login))
        fun register(name: String, password: String, confirm: String = password) {
            login.type(R.id.register_username, name)
            login.type(R.id.register_password, password)
            login.type(R.id.register_password_confirm, confirm)
            login.click(R.id.button_register)
        }
        // tester already exists, so the server refuses it. The mismatched confirm after it is
        // caught locally, with no wait.
        register("tester", "secret12")
        TestEnv.waitUntil(message = "taken") { login.text(R.id.register_error) == "Gebruikersnaam is al in gebruik" }
        register("someone", "secret12", "secret13")
        assertEquals(login.getString(R.string.account_change_password_mismatch), login.text(R.id.register_error))

        // A nanoTime suffix gives a new name on each run.
        val name = "reg${System.nanoTime()}"
        login.type(R.id.register_email, "$name@example.org")
        register(name, "secret12")
        TestEnv.waitUntil(message = "registered") { login.shown(R.id.register_success) }
        assertFalse(login.shown(R.id.register_error))
        assertEquals("$name@example.org", stub.users.getValue(name).email)

        login.click(R.id.login_tab_login)
        // Switching back to the login tab fills in the name that was just registered.
        assertEquals(name, login.text(R.id.input_username))
        login.type(R.id.input_password, "secret12")
        login.click(R.id.button_login)
        waitForHubStart(login)
        assertEquals(name, AuthRepository.storedUsername())
        assertEquals(null to null, AuthRepository.getRememberedCredentials())
    }

    @Test
    fun versionPolicyBlocksOutdatedBuildEvenWithSession() {
        TestEnv.login("tester")
        try {
            // latest 8 with minimum 8 is this build: the app goes on (here straight to the hub)
            setPolicy(8, 8)
            waitForHubStart(startLogin())

            // Latest 9 with no min_version_code still shows the blocker, with the policy's
            // update_message as its text.
            setPolicy(9, null)
            val blocked = startLogin()
            TestEnv.waitUntil(message = "blocker") { blocked.shown(R.id.login_version_blocker) }
            assertEquals("Update nodig", blocked.text(R.id.login_version_blocker_message))
            assertFalse(blocked.shown(R.id.login_card))
            assertNull(shadowOf(blocked).nextStartedActivity)
            blocked.click(R.id.login_version_blocker_update)
            val view = shadowOf(blocked).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The update button opens the policy's download_url resolved against stub.baseUrl.
            assertEquals("${stub.baseUrl}/downloads/media-9.apk", view.dataString)
        } finally {
            // Clears the policy and AppVersionChecker's cached time and hint so later tests start
            // with no blocker, even if an assertion failed.
            stub.appVersionPolicy = null
            AppVersionChecker.cachedAtMs = 0L
            AppVersionChecker.cachedHint = AppVersionChecker.UiHint.Ok
        }
    }

    private fun setPolicy(latest: Int, min: Int?) {
        stub.appVersionPolicy = JsonObject().apply {
            addProperty("version_code", latest)
            min?.let { addProperty("min_version_code", it) }
            addProperty("update_message", "Update nodig")
            addProperty("download_url", "/downloads/media-9.apk")
        }
        // cachedAtMs is zeroed after every policy change, so the next check does not rest on a
        // timestamp left by an earlier policy.
        AppVersionChecker.cachedAtMs = 0L
    }
}
