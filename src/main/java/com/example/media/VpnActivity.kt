/*
 * Drives a screen that shows the signed-in user's VPN account state and acts on it through
 * PortalRepository, using the session from AuthRepository. onCreate binds the views and calls
 * loadStatus, which puts up the spinner and then shows either the no-account panel or the account
 * details through renderStatus. The create button calls createAccount, which reloads the status
 * when it succeeds. The download button calls downloadConfig, which writes the returned text to a
 * cache file and hands it to a share intent. Each network call runs in lifecycleScope, and the
 * results go to the error or success text views through showMessage.
 */
package com.example.media

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.launch

/**
 * VPN card. Loads the account status on start, and lets the user create
 * an account or share the account's config file.
 */
class VpnActivity : AppCompatActivity() {
    private lateinit var loading: ProgressBar
    private lateinit var noAccount: LinearLayout
    private lateinit var hasAccount: LinearLayout
    private lateinit var errorView: TextView
    private lateinit var successView: TextView
    private lateinit var accountInfo: TextView
    private lateinit var qrView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Setting this to false gives light status-bar icons, which suit a dark bar behind the
        // edge-to-edge content.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_vpn)

        // Pads the root by the system-bar insets so that content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.vpn_root)) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        NavigationHelper.setupToolbarBack(toolbar, this, getString(R.string.portal_vpn_title))

        loading = findViewById(R.id.vpn_loading)
        noAccount = findViewById(R.id.vpn_no_account)
        hasAccount = findViewById(R.id.vpn_has_account)
        errorView = findViewById(R.id.vpn_error)
        successView = findViewById(R.id.vpn_success)
        accountInfo = findViewById(R.id.vpn_account_info)
        qrView = findViewById(R.id.vpn_qr)

        findViewById<MaterialButton>(R.id.vpn_create_btn).setOnClickListener { createAccount() }
        findViewById<MaterialButton>(R.id.vpn_download_btn).setOnClickListener { downloadConfig() }

        // The views must be bound before this call, because loadStatus uses them at once.
        loadStatus()
    }

    /**
     * A null or blank message hides the view and clears its text, so an old message never stays on
     * screen.
     */
    private fun showMessage(view: TextView, msg: String?) {
        if (msg.isNullOrBlank()) {
            view.visibility = View.GONE
            view.text = ""
        } else {
            view.text = msg
            view.visibility = View.VISIBLE
        }
    }

    /**
     * The panels match exact strings, so any other value hides all three.
     */
    private fun showPanel(which: String) {
        loading.visibility = if (which == "loading") View.VISIBLE else View.GONE
        noAccount.visibility = if (which == "no-account") View.VISIBLE else View.GONE
        hasAccount.visibility = if (which == "has-account") View.VISIBLE else View.GONE
    }

    private fun loadStatus() {
        val sessionId = AuthRepository.sessionId().orEmpty()
        // With no session the screen closes instead of showing a panel.
        if (sessionId.isEmpty()) { finish(); return }
        showPanel("loading")
        // Both message lines are cleared before each load, which also wipes any message left by an
        // earlier action.
        showMessage(errorView, null)
        showMessage(successView, null)

        lifecycleScope.launch {
            when (val r = PortalRepository.checkVpnStatus(sessionId)) {
                is PortalResult.Success -> renderStatus(r.data)
                is PortalResult.Failure -> {
                    // A failed status check falls back to the no-account panel, with the error
                    // shown beside it.
                    showPanel("no-account")
                    showMessage(errorView, r.message)
                }
            }
        }
    }

    private fun renderStatus(status: VpnStatus) {
        if (!status.hasAccount) {
            showPanel("no-account")
            return
        }
        showPanel("has-account")
        // Only the non-null fields add a line, so if all three are null the info text is empty.
        val lines = mutableListOf<String>()
        status.username?.let { lines.add(getString(R.string.portal_vpn_user, it)) }
        status.clientIp?.let { lines.add(getString(R.string.portal_vpn_ip, it)) }
        status.createdAt?.let { lines.add(getString(R.string.portal_vpn_created, it)) }
        accountInfo.text = lines.joinToString("\n")

        val b64 = status.qrCodeBase64
        if (!b64.isNullOrBlank()) {
            // Base64.decode throws on malformed input, and the catch then hides the QR image.
            try {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                qrView.setImageBitmap(bmp)
                qrView.visibility = View.VISIBLE
            } catch (e: Exception) {
                qrView.visibility = View.GONE
            }
        } else {
            qrView.visibility = View.GONE
        }
    }

    private fun createAccount() {
        val sessionId = AuthRepository.sessionId().orEmpty()
        val username = AuthRepository.storedUsername().orEmpty()
        if (sessionId.isEmpty() || username.isEmpty()) return

        val btn = findViewById<MaterialButton>(R.id.vpn_create_btn)
        // The button stays disabled while the request runs and is enabled again after either
        // result, which blocks duplicate create requests.
        btn.isEnabled = false
        showMessage(errorView, null)

        lifecycleScope.launch {
            when (val r = PortalRepository.createVpnAccount(sessionId, username)) {
                is PortalResult.Success -> {
                    // The order matters here. loadStatus clears successView at once, before its
                    // own coroutine starts, so the success message has to be set after this call
                    // or it would be wiped.
                    loadStatus()
                    showMessage(successView, r.data)
                }
                is PortalResult.Failure -> showMessage(errorView, r.message)
            }
            btn.isEnabled = true
        }
    }

    private fun downloadConfig() {
        val sessionId = AuthRepository.sessionId().orEmpty()
        if (sessionId.isEmpty()) return

        lifecycleScope.launch {
            when (val r = PortalRepository.downloadVpnConfig(sessionId)) {
                is PortalResult.Success -> {
                    try {
                        // The file has a fixed name in cacheDir, so each download overwrites the
                        // previous one.
                        val file = File(cacheDir, "examplegroup-vpn.conf")
                        file.writeText(r.data)
                        // FileProvider turns the private cache file into a content URI that
                        // another app can open.
                        val uri = FileProvider.getUriForFile(
                            this@VpnActivity,
                            "com.example.media.fileprovider",
                            file
                        )
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "examplegroup-vpn.conf")
                            // This flag grants the receiving app read access to the URI. Without
                            // it, the target could not open the file.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The success message is shown as soon as the share intent starts, not
                        // when the receiving app finishes.
                        startActivity(intent)
                        showMessage(successView, getString(R.string.portal_vpn_downloaded))
                    } catch (e: Exception) {
                        showMessage(
                            errorView,
                            e.message ?: getString(R.string.portal_vpn_download_fail)
                        )
                    }
                }
                is PortalResult.Failure -> showMessage(errorView, r.message)
            }
        }
    }

}
