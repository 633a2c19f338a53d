package com.example.media

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The portal session: session id, username, admin flag and, when "remember" was ticked, the
 * credentials. Filled by [login], cleared by [logout]; kept in the app's preferences.
 */
object AuthRepository {
    private const val KEY_SESSION = "session_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_ADMIN = "admin"
    private const val KEY_REMEMBER_USER = "remember_username"
    private const val KEY_REMEMBER_PASSWORD = "remember_password"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("portal_auth", Context.MODE_PRIVATE)
    }

    fun sessionId(): String? = prefs?.getString(KEY_SESSION, null)

    fun storedUsername(): String? = prefs?.getString(KEY_USERNAME, null)

    fun isCurrentUserAdmin(): Boolean = prefs?.getBoolean(KEY_ADMIN, false) ?: false

    /** The remembered username and password; each is null when not remembered. */
    fun getRememberedCredentials(): Pair<String?, String?> =
        prefs?.getString(KEY_REMEMBER_USER, null) to prefs?.getString(KEY_REMEMBER_PASSWORD, null)

    /** Logs in at /backend/login.php, then loads the profile that the session belongs to. */
    suspend fun login(username: String, password: String, remember: Boolean): PortalResult<PortalUser> {
        val session = withContext(Dispatchers.IO) {
            val body = JSONObject().put("username", username.trim()).put("password", password)
            val request = Request.Builder()
                .url(AppHttp.host("https://portal.example") + "/backend/login.php")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            try {
                AppHttp.get().newCall(request).execute().use { response ->
                    val o = JSONObject(response.body?.string().orEmpty())
                    if (o.optBoolean("success", false)) {
                        PortalResult.Success(o.getString("session_id"))
                    } else {
                        PortalResult.Failure(o.optString("message", "Inloggen mislukt"))
                    }
                }
            } catch (e: Exception) {
                PortalResult.Failure(e.message ?: "Netwerkfout")
            }
        }
        if (session !is PortalResult.Success) return PortalResult.Failure((session as PortalResult.Failure).message)
        val profile = PortalRepository.fetchUserProfile(session.data)
        if (profile is PortalResult.Success) {
            storeSession(session.data, profile.data)
            prefs?.edit()?.apply {
                if (remember) {
                    putString(KEY_REMEMBER_USER, username.trim())
                    putString(KEY_REMEMBER_PASSWORD, password)
                } else {
                    remove(KEY_REMEMBER_USER)
                    remove(KEY_REMEMBER_PASSWORD)
                }
            }?.apply()
        }
        return profile
    }

    /** Keeps a validated session with its user's name and admin flag. */
    fun storeSession(sessionId: String, user: PortalUser) {
        prefs?.edit()
            ?.putString(KEY_SESSION, sessionId)
            ?.putString(KEY_USERNAME, user.username)
            ?.putBoolean(KEY_ADMIN, user.isAdmin)
            ?.apply()
    }

    /** Ends the session; remembered credentials stay for the login form. */
    fun logout() {
        prefs?.edit()?.remove(KEY_SESSION)?.remove(KEY_USERNAME)?.remove(KEY_ADMIN)?.apply()
    }
}
