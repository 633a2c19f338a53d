package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the portal whether this build may still be used (see [fetchUiHint]) and keeps the last
 * answer for five minutes.
 */
object AppVersionChecker {

    sealed class UiHint {
        /** The app may be used. */
        object Ok : UiHint()

        /** This build is outdated: [message] is shown with an update button opening [downloadUrl]. */
        data class Blocked(val message: String, val downloadUrl: String) : UiHint()
    }

    /** When [cachedHint] was fetched; 0 means never, so the first call always asks the server. */
    internal var cachedAtMs = 0L
    internal var cachedHint: UiHint = UiHint.Ok

    private val baseUrl: String
        get() = AppHttp.host("https://portal.example").trimEnd('/')

    private val client: OkHttpClient
        get() = AppHttp.get()

    /**
     * Every failure path returns Ok, so an unreachable backend never blocks the app.
     */
    internal suspend fun fetchUiHint(): UiHint {
        val now = System.currentTimeMillis()
        // Resultaat blijft 5 minuten in de cache
        if (now - cachedAtMs <= 300_000L) {
            return cachedHint
        }

        val hint = withContext(Dispatchers.IO) {
            // An unparsable base URL skips the request and counts as Ok.
            val url = "$baseUrl/backend/get_app_version.php".toHttpUrlOrNull() ?: return@withContext UiHint.Ok

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()

                    if (!response.isSuccessful) {
                        // Bij server-errors: fail-open
                        return@use UiHint.Ok
                    }

                    val json = try {
                        JSONObject(raw)
                    } catch (e: Exception) {
                        // Als response geen JSON is: fail-open
                        return@use UiHint.Ok
                    }

                    if (!json.optBoolean("success", false)) {
                        // Niet-success: fail-open
                        return@use UiHint.Ok
                    }

                    if (json.optBoolean("no_policy", false)) {
                        return@use UiHint.Ok
                    }

                    val latestCode = json.optInt("version_code", 0)
                    // isNull is true for both a missing key and JSON null, and either means there
                    // is no minimum.
                    val minCode = if (json.isNull("min_version_code")) null else json.optInt("min_version_code", 0)
                    val message = json.optString("update_message", "").trim()
                        .ifBlank { "Er is een nieuwe versie van de app beschikbaar." }
                    val downloadUrl = AppUpdateHelper.resolveDownloadUrl(
                        json.optString("download_url").takeIf { it.isNotBlank() }
                    )

                    // Wij tonen hint als deze app verouderd is (8 = versiecode van deze build).
                    val outdated = (minCode != null && 8 < minCode) || 8 < latestCode
                    // Example: latest 9 blocks this build; min 8 with latest 8 gives Ok. A missing
                    // version_code reads as 0.
                    if (outdated) UiHint.Blocked(message, downloadUrl) else UiHint.Ok
                }
            } catch (e: Exception) {
                // Netwerk/timeout/DNS: fail-open
                UiHint.Ok
            }
        }

        // Failure results are cached too, so the next try waits out the same five minutes.
        cachedHint = hint
        cachedAtMs = now
        return hint
    }
}
