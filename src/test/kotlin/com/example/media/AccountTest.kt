/*
 * Robolectric tests that drive AccountActivity and MyRequestsActivity against the PortalStub held
 * by TestEnv, checking both the screen and the stub's recorded state. Each test first calls
 * newUser, which adds a uniquely named user and logs it in through TestEnv, so the activity built
 * afterwards runs under that session. startAccount then blocks until the mailbox panel is shown,
 * and only after that are texts read. Most assertions pair a view check (text, visibility, or the
 * next started Intent via shadowOf) with a check on the stub's users, mailRevoked or
 * movieRequests, so a change that updates only one side fails.
 */
package com.example.media

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.example.media.stubs.PortalStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** AccountActivity and MyRequestsActivity against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Taken from TestEnv and never reset here, so each test works only with users it adds itself.
     */
    private val stub = TestEnv.stub

    /** A user of its own on the stand-in, logged in. */
    private fun newUser(email: String? = "old@example.org"): String {
        // System.nanoTime makes every call yield a different name, so the two newUser calls in the
        // requests test give two users with separate request lists.
        val name = "acc${System.nanoTime()}"
        stub.addUser(PortalStub.User(name, "secret12", email))
        // Called after addUser so the stub already holds the account at login; the returned name
        // is the key into stub.users.
        TestEnv.login(name)
        return name
    }

    private fun startAccount(): AccountActivity {
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // Texts are only asserted after this wait, so no assertion reads the screen before the
        // profile has filled it.
        TestEnv.waitUntil(message = "profile") { a.findViewById<View>(R.id.account_mailbox_panel).isShown }
        return a
    }

    private fun AccountActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun accountShowsProfileAndChangesEmail() {
        val name = newUser()
        val a = startAccount()
        assertEquals("$name@portal.example", a.text(R.id.account_mail_address))
        assertEquals("old@example.org", a.text(R.id.account_email_current))
        assertEquals("Ingelogd als $name", a.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).subtitle)
        // A freshly added user is not an admin, so the dashboard button stays hidden; the admin
        // case is checked at the end of this test.
        assertFalse(a.findViewById<View>(R.id.account_admin_dashboard).isShown)

        val save = a.findViewById<View>(R.id.account_email_save)
        a.findViewById<TextView>(R.id.account_email_new).text = "new@example.org"
        a.findViewById<TextView>(R.id.account_email_confirm).text = "other@example.org"
        save.performClick()
        TestEnv.waitUntil(message = "mismatch") { a.findViewById<View>(R.id.account_email_error).isShown }
        assertEquals("E-mailadressen komen niet overeen", a.text(R.id.account_email_error))
        // The stub still holding the old address shows that a mismatched pair is refused without
        // touching the account.
        assertEquals("old@example.org", stub.users.getValue(name).email)

        // Same save button, now with matching fields; the error shown above must be hidden again
        // after this save.
        a.findViewById<TextView>(R.id.account_email_confirm).text = "new@example.org"
        save.performClick()
        TestEnv.waitUntil(message = "saved") { a.findViewById<View>(R.id.account_email_success).isShown }
        assertEquals(a.getString(R.string.portal_account_email_saved), a.text(R.id.account_email_success))
        assertFalse(a.findViewById<View>(R.id.account_email_error).isShown)
        assertEquals("new@example.org", stub.users.getValue(name).email)
        assertEquals("new@example.org", a.text(R.id.account_email_current))

        // nextStartedActivity removes the Intent it returns, so each click is checked right after
        // it and the webmail check sees only its own Intent.
        a.findViewById<View>(R.id.account_my_requests).performClick()
        assertEquals(MyRequestsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.findViewById<View>(R.id.account_open_webmail).performClick()
        assertEquals(WebmailActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // A second AccountActivity built under the admin session; only here is the dashboard
        // button shown and clickable.
        TestEnv.login("admin")
        val admin = startAccount()
        val adminButton = admin.findViewById<View>(R.id.account_admin_dashboard)
        assertTrue(adminButton.isShown)
        adminButton.performClick()
        assertEquals(AdminPanelActivity::class.java.name, shadowOf(admin).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutRevokesMailTokensAndClearsTheSession() {
        val name = newUser()
        val a = startAccount()
        // Credentials are stored before logout so that load returning null afterwards shows logout
        // cleared them.
        MailCredentialsStore.save(a, MailAppCredentials("$name@portal.example", "h", 1, true, "h", 2, true, false, "", "", "u", "p", "u", "p", ""))
        a.findViewById<View>(R.id.account_logout).performClick()
        // peekNextStartedActivity waits for the Intent without consuming it, leaving it for the
        // read on the next line.
        TestEnv.waitUntil(message = "login started") { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(a.isFinishing)
        // Logout's three checked effects: the user listed in stub.mailRevoked, no session id, no
        // stored mail credentials.
        assertTrue(name in stub.mailRevoked)
        assertNull(AuthRepository.sessionId())
        assertNull(MailCredentialsStore.load(a))

        // Built from the very Intent logout sent; with the session cleared it shows its form and
        // starts nothing further, as the null below confirms.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        TestEnv.waitUntil(message = "login form") { login.findViewById<View>(R.id.login_card).isShown }
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun myRequestsListsTheUsersRequestsWithStatusOrShowsEmptyText() {
        // This first user has made no requests, so only the empty text is expected.
        newUser()
        val empty = Robolectric.buildActivity(MyRequestsActivity::class.java).setup().get()
        TestEnv.waitUntil(message = "empty text") { empty.findViewById<View>(R.id.my_requests_empty).isShown }

        val name = newUser()
        // both requests are made through the films screen's request dialog
        val films = Robolectric.buildActivity(FilmsActivity::class.java).setup().get()
        // The second request has an empty year, so the dialog must accept a blank year for its
        // dismissal to be awaited below.
        for ((title, year) in listOf("Eerste film" to "1999", "Tweede film" to "")) {
            shadowOf(films).clickMenuItem(R.id.action_movie_request)
            // Idling the main looper lets the dialog appear before getLatestDialog reads it.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<TextInputLayout>(R.id.layout_request_title)!!.editText!!.setText(title)
            dialog.findViewById<TextInputLayout>(R.id.layout_request_year)!!.editText!!.setText(year)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestEnv.waitUntil(message = "request $title") { !dialog.isShowing }
        }
        // Set directly in the stub so the list holds one request with status added and one left as
        // it was.
        stub.movieRequests.first { it.username == name && it.title == "Eerste film" }.status = "added"

        val a = Robolectric.buildActivity(MyRequestsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.my_requests_list)
        // childCount counts bound rows, so 2 means both requests are on screen before rows are
        // read by index.
        TestEnv.waitUntil(message = "requests") { list.childCount == 2 }
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()
        // newest first, as the stand-in orders them
        assertEquals(listOf("Tweede film", "Eerste film"), (0..1).map { row(it, R.id.my_request_title) })
        // Status added is shown as Toegevoegd; the untouched request shows Open.
        assertEquals(listOf("Open", "Toegevoegd"), (0..1).map { row(it, R.id.my_request_status) })
        // The newest row carries today's date in LocalDate's ISO form.
        assertEquals(java.time.LocalDate.now().toString(), row(0, R.id.my_request_date))
        assertFalse(a.findViewById<View>(R.id.my_requests_empty).isShown)
    }
}
