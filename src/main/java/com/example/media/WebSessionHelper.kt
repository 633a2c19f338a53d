package com.example.media

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/** Sets up the portal's WebViews and the web sessions they open with. */
object WebSessionHelper {

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }

    /** The webmail single sign-on URL for [sessionId]; loading it logs the WebView in. */
    suspend fun prepareWebmail(sessionId: String): Result<String> =
        runCatching { PortalRepository.webmailSsoUrl(sessionId) }

    /**
     * Logs in to the admin site (form POST to /admin/login) and hands its session cookie to the
     * WebView's [CookieManager] for the admin URL. Fails when the site refuses the login or sets
     * no cookie.
     */
    suspend fun prepareAdminPanel(username: String, password: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = AppHttp.host("https://media.example").trimEnd('/')
                val request = Request.Builder()
                    .url("$base/admin/login")
                    .post(FormBody.Builder().add("username", username).add("password", password).build())
                    .build()
                // Redirects are not followed: the cookie comes with the login answer itself.
                val client = AppHttp.get().newBuilder().followRedirects(false).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful && !response.isRedirect) {
                        error("Inloggen op het beheerpaneel mislukt (${response.code})")
                    }
                    val cookies = response.headers("Set-Cookie")
                    if (cookies.isEmpty()) error("Geen sessie ontvangen van het beheerpaneel")
                    val manager = CookieManager.getInstance()
                    cookies.forEach { manager.setCookie("$base/admin", it) }
                    manager.flush()
                }
            }
        }
}
