package com.example.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

/** Poster URLs by movie id, taken from the movies handed to [PosterCacheWarmer]. */
private val posterUrls = ConcurrentHashMap<Int, String>()

/** Decoded posters by "id:slot", sized in kilobytes to an eighth of the heap. */
private val posterBitmaps = object : LruCache<String, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 1024L / 8L).toInt()
) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}

/** Callbacks waiting for a download that is already running, by cache key. */
private val pendingPosters = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

private val mainHandler = Handler(Looper.getMainLooper())

private fun posterKey(movieId: Int, slot: PosterSlot) = "$movieId:${slot.name}"

internal fun rememberPosterUrls(movies: List<Movie>) {
    movies.forEach { movie -> movie.posterUrl?.let { posterUrls[movie.id] = it } }
}

internal fun cachedMoviePoster(movieId: Int, slot: PosterSlot): Bitmap? =
    posterBitmaps.get(posterKey(movieId, slot))

/**
 * Downloads and decodes the poster of [movieId] for [slot] into the cache. [onDone] runs on
 * OkHttp's thread with the bitmap, or with null when the movie has no known URL or the download
 * or decoding fails. A second call for a poster already on its way waits for the same download.
 */
internal fun fetchMoviePoster(movieId: Int, slot: PosterSlot, density: Float, onDone: (Bitmap?) -> Unit) {
    val url = posterUrls[movieId]?.toHttpUrlOrNull()
    if (url == null) {
        onDone(null)
        return
    }
    val key = posterKey(movieId, slot)
    synchronized(pendingPosters) {
        pendingPosters[key]?.let {
            it.add(onDone)
            return
        }
        pendingPosters[key] = mutableListOf(onDone)
    }
    val finish = { bitmap: Bitmap? ->
        if (bitmap != null) posterBitmaps.put(key, bitmap)
        val waiting = synchronized(pendingPosters) { pendingPosters.remove(key).orEmpty() }
        waiting.forEach { it(bitmap) }
    }
    AppHttp.get().newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            finish(null)
        }

        override fun onResponse(call: Call, response: Response) {
            val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null }
            finish(bytes?.let { decodePoster(it, (slot.widthDp * density).toInt()) })
        }
    })
}

/**
 * Halves the decoded size while the image stays at least [targetWidthPx] wide, e.g. a 1000 px
 * poster for a 300 px slot is decoded at 500 px.
 */
private fun decodePoster(bytes: ByteArray, targetWidthPx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sampleSize = 1
    while (bounds.outWidth / (sampleSize * 2) >= targetWidthPx) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
}

/**
 * Shows the poster of [movieId] in [view], from the cache or else downloaded. The view is emptied
 * first, so a recycled view never shows the poster of the movie it showed before.
 */
fun loadMoviePoster(view: ImageView, movieId: Int, slot: PosterSlot) {
    // The tag marks the movie the view shows now; a download that ends after the view was bound
    // to another movie is not drawn.
    view.tag = movieId
    val cached = cachedMoviePoster(movieId, slot)
    if (cached != null) {
        view.setImageBitmap(cached)
        return
    }
    view.setImageDrawable(null)
    fetchMoviePoster(movieId, slot, view.resources.displayMetrics.density) { bitmap ->
        if (bitmap != null) {
            mainHandler.post { if (view.tag == movieId) view.setImageBitmap(bitmap) }
        }
    }
}
