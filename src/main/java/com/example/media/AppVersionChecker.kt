package com.example.media

import okhttp3.OkHttpClient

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

    internal val baseUrl: String
        get() = AppHttp.host("https://portal.example").trimEnd('/')

    internal val client: OkHttpClient
        get() = AppHttp.get()
}
