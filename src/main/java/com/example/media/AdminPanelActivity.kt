/*
 * Gates an admin web console behind an admin check, then signs in and shows the console in a
 * WebView. onCreate turns non-admins away, wires the views, installs a WebViewClient that limits
 * navigation to the site's hosts, and calls startAdminSession. startAdminSession uses remembered
 * credentials when both a username and a password are present, and otherwise asks for the password
 * in a dialog. Either way bootstrapAndLoad prepares the session in a coroutine and, on success,
 * loadAdminDashboard opens the admin URL. showLoading and showError switch the views between a
 * loading state and an error state whose retry button restarts the session flow.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.launch

class AdminPanelActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var errorView: TextView
    private lateinit var retryBtn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Turning light status bar appearance off draws the status bar icons for a dark
        // background.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_admin_panel)

        val root = findViewById<View>(R.id.admin_panel_root)
        // Edge-to-edge lets content draw under the system bars, so the root is padded by their
        // insets; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            insets
        }

        // The check runs before any view is looked up, so on rejection the lateinit view fields
        // are never assigned and the activity finishes at once.
        if (!AuthRepository.isCurrentUserAdmin()) {
            Toast.makeText(this, R.string.admin_users_only_admin, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        NavigationHelper.setupToolbarBack(tb, this, getString(R.string.admin_panel_title))

        progress = findViewById(R.id.admin_panel_progress)
        errorView = findViewById(R.id.admin_panel_error)
        retryBtn = findViewById(R.id.admin_panel_retry)
        webView = findViewById(R.id.admin_panel_view)

        WebSessionHelper.configureWebView(webView)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Keep navigation inside the site's own domain
                val host = request.url.host.orEmpty()
                // Returning true cancels the navigation. A URL without a host is allowed;
                // otherwise the host must equal the host parsed from AppHttp.host's result or end
                // in ".media.example", so "cdn.media.example" loads while "other.org" is dropped.
                if (host.isNotEmpty() && host != android.net.Uri.parse(AppHttp.host("https://media.example")).host && !host.endsWith(".media.example")) return true
                return false
            }

            // Only the progress bar is hidden here; loadAdminDashboard has already made the
            // WebView visible.
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
            }
        }

        // Retry reruns the whole flow, so credentials are read again rather than reusing the last
        // attempt.
        retryBtn.setOnClickListener { startAdminSession() }

        startAdminSession()
    }

    private fun startAdminSession() {
        // A non-blank remembered username wins, else the stored username, else empty; the password
        // counts only if remembered and non-blank, and any other case falls through to the
        // password dialog.
        val saved = AuthRepository.getRememberedCredentials()
        val username = saved.first?.takeIf { it.isNotBlank() }
            ?: AuthRepository.storedUsername().orEmpty()
        val password = saved.second?.takeIf { it.isNotBlank() }

        if (username.isNotBlank() && password != null) {
            bootstrapAndLoad(username, password)
        } else {
            promptPassword(username)
        }
    }

    private fun promptPassword(username: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_admin_password, null)
        val usernameView = dialogView.findViewById<TextView>(R.id.admin_password_username)
        val layout = dialogView.findViewById<TextInputLayout>(R.id.admin_password_layout)
        val input = dialogView.findViewById<TextInputEditText>(R.id.admin_password_input)
        usernameView.text = username

        // The positive button gets a null listener here and a real one in onShowListener, so a
        // blank password keeps the dialog open with an error instead of auto-dismissing; Cancel
        // finishes the activity.
        val dialog = MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setTitle(R.string.admin_panel_login_title)
            .setMessage(R.string.admin_panel_login_message)
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setPositiveButton(R.string.admin_panel_login_button, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                layout.error = null
                val password = input.text?.toString().orEmpty()
                if (password.isBlank()) {
                    layout.error = getString(R.string.admin_panel_password_required)
                    return@setOnClickListener
                }
                dialog.dismiss()
                bootstrapAndLoad(username, password)
            }
        }
        dialog.show()
    }

    private fun bootstrapAndLoad(username: String, password: String) {
        showLoading(getString(R.string.admin_panel_loading))
        // The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed;
        // on failure the exception message, or a generic string when it has none, is shown.
        lifecycleScope.launch {
            WebSessionHelper.prepareAdminPanel(username, password)
                .onSuccess { loadAdminDashboard() }
                .onFailure { showError(it.message ?: getString(R.string.admin_panel_error)) }
        }
    }

    private fun loadAdminDashboard() {
        showLoading(getString(R.string.admin_panel_loading))
        // Trailing slashes are trimmed first, so a host ending in "/" yields ".../admin" rather
        // than "...//admin".
        val base = AppHttp.host("https://media.example").trimEnd('/') + "/admin"
        webView.visibility = View.VISIBLE
        webView.loadUrl(base)
    }

    private fun showLoading(message: String) {
        errorView.visibility = View.GONE
        retryBtn.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the WebView laid out while it loads behind the progress
        // bar.
        webView.visibility = View.INVISIBLE
        progress.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        progress.visibility = View.GONE
        webView.visibility = View.GONE
        errorView.text = message
        errorView.visibility = View.VISIBLE
        retryBtn.visibility = View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
