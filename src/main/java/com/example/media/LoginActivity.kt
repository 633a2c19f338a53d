/*
 * Decides what the launcher shows and runs the login and registration forms. onCreate binds the
 * views and prefills any remembered credentials. It then hides the form behind the progress bar
 * while one coroutine picks the version blocker, the hub, or the login tab, in that order. Login
 * goes through AuthRepository.login, which stores the session and the remember choice only when
 * the profile fetch also succeeds. Registration goes through PortalRepository.registerPublic.
 * While either request runs its button is disabled, and it is re-enabled before the result is
 * shown.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * Launcher. Checks the app version first (an outdated build only gets the update blocker), then
 * skips to the hub when the stored session is still valid, else shows the login and register form.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var card: View
    private lateinit var loginPanel: View
    private lateinit var registerPanel: View
    private lateinit var usernameInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var rememberBox: MaterialCheckBox
    private lateinit var loginButton: MaterialButton
    private lateinit var loginError: TextView
    private lateinit var registerButton: MaterialButton
    private lateinit var registerError: TextView
    private lateinit var registerSuccess: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        progress = findViewById(R.id.login_progress)
        card = findViewById(R.id.login_card)
        loginPanel = findViewById(R.id.login_panel_login)
        registerPanel = findViewById(R.id.login_panel_register)
        usernameInput = findViewById(R.id.input_username)
        passwordInput = findViewById(R.id.input_password)
        rememberBox = findViewById(R.id.checkbox_remember)
        loginButton = findViewById(R.id.button_login)
        loginError = findViewById(R.id.login_error)
        registerButton = findViewById(R.id.button_register)
        registerError = findViewById(R.id.register_error)
        registerSuccess = findViewById(R.id.register_success)

        findViewById<MaterialButton>(R.id.login_tab_login).setOnClickListener { showTab(register = false) }
        findViewById<MaterialButton>(R.id.login_tab_register).setOnClickListener { showTab(register = true) }
        loginButton.setOnClickListener { login() }
        registerButton.setOnClickListener { register() }

        // Both values must be remembered for the prefill to happen. Ticking the box keeps them
        // remembered on the next login; unticking it makes that login remove them.
        val (user, password) = AuthRepository.getRememberedCredentials()
        if (user != null && password != null) {
            usernameInput.setText(user)
            passwordInput.setText(password)
            rememberBox.isChecked = true
        }

        // The form stays hidden until the coroutine has decided, so it never flashes before the
        // hub or the blocker appears.
        card.visibility = View.GONE
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // fetchUiHint reuses its answer for five minutes and returns Ok on any network or
            // parsing failure, so only a definite "outdated" answer blocks.
            val hint = AppVersionChecker.fetchUiHint()
            if (hint is AppVersionChecker.UiHint.Blocked) {
                // The blocker replaces the form for good: this build can't log in.
                progress.visibility = View.GONE
                showBlocker(hint)
                return@launch
            }
            val sessionId = AuthRepository.sessionId().orEmpty()
            // A blank stored session skips the profile check and goes straight to the form.
            if (sessionId.isNotBlank()) {
                val profile = PortalRepository.fetchUserProfile(sessionId)
                if (profile is PortalResult.Success) {
                    // Refreshes the stored username and admin flag from the fresh profile before
                    // entering the hub.
                    AuthRepository.storeSession(sessionId, profile.data)
                    NavigationHelper.openHub(this@LoginActivity)
                    // Returning here keeps the form from being shown behind the hub.
                    return@launch
                }
            }
            // Reached with no session or with a failed profile fetch; the stored session id is not
            // cleared here.
            progress.visibility = View.GONE
            card.visibility = View.VISIBLE
            // The form always opens on the login tab, whatever tab was shown last.
            showTab(register = false)
        }
    }

    private fun showBlocker(hint: AppVersionChecker.UiHint.Blocked) {
        card.visibility = View.GONE
        findViewById<View>(R.id.login_version_blocker).visibility = View.VISIBLE
        findViewById<TextView>(R.id.login_version_blocker_message).text = hint.message
        findViewById<MaterialButton>(R.id.login_version_blocker_update).setOnClickListener {
            // The update button opens hint.downloadUrl, which is already resolved against the
            // portal.
            AppUpdateHelper.openDownload(this, hint.downloadUrl)
        }
    }

    private fun showTab(register: Boolean) {
        loginPanel.isVisible = !register
        registerPanel.isVisible = register
    }

    private fun login() {
        // The username is trimmed but the password is not, so spaces inside a password count.
        val username = usernameInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            showMessage(loginError, getString(R.string.login_error_empty))
            return
        }
        showMessage(loginError, null)
        loginButton.isEnabled = false
        // Shows the progress bar again; it is hidden once the result arrives, whatever the result
        // is.
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The checkbox is read when the coroutine starts, before the request suspends, so it
            // reflects the state at the click.
            val result = AuthRepository.login(username, password, rememberBox.isChecked)
            progress.visibility = View.GONE
            loginButton.isEnabled = true
            when (result) {
                is PortalResult.Success -> NavigationHelper.openHub(this@LoginActivity)
                is PortalResult.Failure -> showMessage(loginError, result.message)
            }
        }
    }

    private fun register() {
        val username = findViewById<TextInputEditText>(R.id.register_username).text?.toString()?.trim().orEmpty()
        // The e-mail is trimmed but may stay empty, because only username and password are
        // required.
        val email = findViewById<TextInputEditText>(R.id.register_email).text?.toString()?.trim().orEmpty()
        val password = findViewById<TextInputEditText>(R.id.register_password).text?.toString().orEmpty()
        val confirm = findViewById<TextInputEditText>(R.id.register_password_confirm).text?.toString().orEmpty()
        showMessage(registerSuccess, null)
        // The empty check comes first. With password "a" and confirm "" the mismatch message
        // shows; with both empty the "required" message shows instead.
        when {
            username.isEmpty() || password.isEmpty() -> {
                showMessage(registerError, getString(R.string.login_error_empty))
                return
            }
            password != confirm -> {
                showMessage(registerError, getString(R.string.account_change_password_mismatch))
                return
            }
        }
        showMessage(registerError, null)
        registerButton.isEnabled = false
        lifecycleScope.launch {
            val result = PortalRepository.registerPublic(username, email, password)
            registerButton.isEnabled = true
            when (result) {
                is PortalResult.Success -> {
                    showMessage(registerSuccess, getString(R.string.portal_register_success))
                    // Copies the new username into the login form and clears its password. The
                    // register tab stays on screen, because showTab is not called.
                    usernameInput.setText(username)
                    passwordInput.setText("")
                }
                is PortalResult.Failure -> showMessage(registerError, result.message)
            }
        }
    }

    /** Null hides [view]. */
    private fun showMessage(view: TextView, message: String?) {
        // A null message hides the view; an empty string still shows it, with no text.
        view.text = message.orEmpty()
        view.isVisible = message != null
    }
}
