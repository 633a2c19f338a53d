package com.example.media

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The shared OkHttpClient, and the one run-time setting that points the code's servers elsewhere.
 */
object AppHttp {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun get(): OkHttpClient = client

    /**
     * With the system property "media.server" set (e.g. "http://127.0.0.1:8080"), [url]'s scheme
     * and host are replaced by it and its path is kept; without it [url] is returned unchanged.
     */
    fun host(url: String): String {
        val server = System.getProperty("media.server")?.trimEnd('/') ?: return url
        val rest = url.substringAfter("://")
        return server + rest.substring(rest.indexOf('/').let { if (it < 0) rest.length else it })
    }
}
