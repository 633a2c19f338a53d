/*
 * Hosts the portal webmail in a WebView for a signed-in session. onCreate reads the session id and
 * closes the screen with a toast when there is none. Otherwise it configures the WebView and calls
 * openWebmail. That method shows the loading state and asks WebSessionHelper for a webmail URL in
 * a lifecycle coroutine, then either loads the URL or switches to an error state whose retry
 * button repeats the same call.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.launch

class WebmailActivity : AppCompatActivity() {

    private lateinit var progress: LinearProgressIndicator
    private lateinit var errorView: TextView
    private lateinit var retryBtn: MaterialButton
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Light status bar icons
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }
        setContentView(R.layout.activity_webmail)
        // Edge-to-edge drawing would otherwise put content under the system bars, so the root is
        // padded by their insets. The insets are returned unconsumed, so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webmail_root)) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }
        NavigationHelper.setupToolbarBack(
            findViewById<MaterialToolbar>(R.id.toolbar),
            this,
            getString(R.string.portal_tile_webmail)
        )

        progress = findViewById(R.id.webmail_progress)
        errorView = findViewById(R.id.webmail_error)
        retryBtn = findViewById(R.id.webmail_retry)
        webView = findViewById(R.id.webmail_view)

        // A null id becomes empty, so a missing id and an empty id both close the screen before
        // the WebView is configured.
        val sessionId = AuthRepository.sessionId().orEmpty()
        if (sessionId.isEmpty()) {
            Toast.makeText(this, R.string.portal_webmail_not_ready, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        WebSessionHelper.configureWebView(webView)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Block navigation to hosts outside the portal domain
                val host = request.url.host.orEmpty()
                // Returning true cancels the load. URLs with a null or empty host are let through.
                // For example, mail.webportal.example passes through the suffix check, while
                // other.example is cancelled. The portal host is parsed again on each request.
                return host.isNotEmpty() &&
                    host != android.net.Uri.parse(AppHttp.host("https://webportal.example")).host &&
                    !host.endsWith(".webportal.example")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // This runs after every finished page load, including later navigations, so the
                // bar stays visible until the first page actually finishes.
                progress.visibility = View.GONE
            }
        }

        // Retry reuses the session id read in onCreate and does not read it again.
        retryBtn.setOnClickListener { openWebmail(sessionId) }

        openWebmail(sessionId)
    }

    private fun openWebmail(sessionId: String) {
        showLoading()
        // The coroutine is cancelled when the activity is destroyed, and its callbacks update the
        // views on the main thread.
        lifecycleScope.launch {
            WebSessionHelper.prepareWebmail(sessionId)
                .onSuccess { url ->
                    errorView.visibility = View.GONE
                    retryBtn.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    // The progress bar is left visible here and is hidden later by onPageFinished.
                    webView.loadUrl(url)
                }
                .onFailure { e ->
                    showError(e.message ?: getString(R.string.portal_webmail_error))
                }
        }
    }

    private fun showLoading() {
        errorView.visibility = View.GONE
        retryBtn.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the WebView's layout space while loading.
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
        // Back steps through the WebView's history first and leaves the screen only when there is
        // no earlier page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
