package com.example.media

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Where a new build of the app is downloaded, and opening that link. */
object AppUpdateHelper {

    /**
     * The portal's download link: a relative [url] is taken against the portal, an absolute one
     * is kept, and a missing or unusable one gives the portal itself.
     */
    fun resolveDownloadUrl(url: String?): String {
        val base = AppHttp.host("https://portal.example").trimEnd('/') + "/"
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return base
        return base.toHttpUrlOrNull()?.resolve(raw)?.toString() ?: base
    }

    /** Opens [url] in the browser (or whichever app handles it). */
    fun openDownload(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
        }
    }
}
