/*
 * Shows the signed-in user's profile and lets them change their e-mail address, open the webmail,
 * request and admin screens, or log out. onCreate binds every lateinit view first, so the other
 * methods only work once it has run. It wires the buttons and then calls loadProfile, which fills
 * the toolbar subtitle, the current e-mail and the mailbox panel from one profile request.
 * loadProfile, saveEmail and logout each run their network work on lifecycleScope. Results that
 * arrive after the activity is destroyed are dropped together with that scope.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/** The user's profile and mailbox address, e-mail change, links to webmail/requests/admin, log out. */
class AccountActivity : AppCompatActivity() {

    /**
     * Kept as a field because loadProfile sets its subtitle later, once the profile has arrived.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var currentEmail: TextInputEditText
    private lateinit var newEmail: TextInputEditText
    private lateinit var confirmEmail: TextInputEditText
    private lateinit var emailError: TextView
    private lateinit var emailSuccess: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        toolbar = findViewById(R.id.toolbar)
        NavigationHelper.setupToolbarBack(toolbar, this, getString(R.string.screen_account))

        currentEmail = findViewById(R.id.account_email_current)
        newEmail = findViewById(R.id.account_email_new)
        confirmEmail = findViewById(R.id.account_email_confirm)
        emailError = findViewById(R.id.account_email_error)
        emailSuccess = findViewById(R.id.account_email_success)

        findViewById<MaterialButton>(R.id.account_email_save).setOnClickListener { saveEmail(it) }
        findViewById<MaterialButton>(R.id.account_open_webmail).setOnClickListener {
            startActivity(Intent(this, WebmailActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.account_my_requests).setOnClickListener {
            startActivity(Intent(this, MyRequestsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.account_admin_dashboard).apply {
            // The admin flag is read once from the value storeSession saved at login; loadProfile
            // does not refresh it.
            isVisible = AuthRepository.isCurrentUserAdmin()
            setOnClickListener { startActivity(Intent(this@AccountActivity, AdminPanelActivity::class.java)) }
        }
        findViewById<MaterialButton>(R.id.account_logout).setOnClickListener { logout() }

        // Runs last, after every view field is assigned, because its coroutine writes into those
        // views.
        loadProfile()
    }

    private fun loadProfile() {
        // A missing session becomes an empty id; the request is still made rather than skipped.
        val sessionId = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            when (val r = PortalRepository.fetchUserProfile(sessionId)) {
                is PortalResult.Success -> {
                    val user = r.data
                    toolbar.subtitle = getString(R.string.account_session_info, user.username)
                    currentEmail.setText(user.email.orEmpty())
                    val mailbox = PortalMail.resolve(user.mailAddress, user.username)
                    findViewById<TextView>(R.id.account_mail_address).text = mailbox.orEmpty()
                    // A null mailbox blanks the address text and hides the whole panel.
                    findViewById<View>(R.id.account_mailbox_panel).isVisible = mailbox != null
                }
                is PortalResult.Failure ->
                    Toast.makeText(this@AccountActivity, r.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The button is the clicked save button. It is disabled for the duration of the request so
     * repeated taps cannot send duplicate changes.
     */
    private fun saveEmail(button: View) {
        // Unlike new and confirm, current stays nullable and is passed to changeEmail as it is.
        val current = currentEmail.text?.toString()
        val new = newEmail.text?.toString().orEmpty()
        val confirm = confirmEmail.text?.toString().orEmpty()
        // Clears any earlier "saved" notice first, so it never sits next to a new error.
        showMessage(emailSuccess, null)
        // Only emptiness is checked here; new and confirm are not compared locally but are both
        // handed to changeEmail.
        if (new.isBlank()) {
            showMessage(emailError, getString(R.string.portal_account_email_required))
            return
        }
        showMessage(emailError, null)
        button.isEnabled = false
        lifecycleScope.launch {
            val r = PortalRepository.changeEmail(AuthRepository.sessionId().orEmpty(), current, new, confirm)
            // Re-enabled before the branch so that both success and failure restore the button.
            button.isEnabled = true
            when (r) {
                is PortalResult.Success -> {
                    showMessage(emailSuccess, getString(R.string.portal_account_email_saved))
                    // The trimmed address becomes the shown current e-mail, and both input fields
                    // are emptied for the next change.
                    currentEmail.setText(new.trim())
                    newEmail.setText("")
                    confirmEmail.setText("")
                }
                is PortalResult.Failure -> showMessage(emailError, r.message)
            }
        }
    }

    private fun logout() {
        // Read before AuthRepository.logout removes the session, so revokeTokens still gets the id
        // that is about to be cleared.
        val sessionId = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            // Revoking the mail app's tokens is best-effort: logging out goes on either way.
            MailAppRepository.revokeTokens(sessionId)
            MailCredentialsStore.clear(this@AccountActivity)
            // Removes only the session, username and admin flag; remembered login credentials stay
            // for the login form.
            AuthRepository.logout()
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
            // cannot return to the hub or this screen.
            startActivity(
                Intent(this@AccountActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
        }
    }

    /** Null hides [view]. */
    private fun showMessage(view: TextView, message: String?) {
        // A null message hides the view, but an empty string still shows it: showMessage(v, "")
        // leaves v visible with no text.
        view.text = message.orEmpty()
        view.isVisible = message != null
    }
}
