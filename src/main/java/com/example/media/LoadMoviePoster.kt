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

/** Decoded posters by movie id, sized in kilobytes to an eighth of the heap. */
private val posterBitmaps = object : LruCache<Int, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 1024L / 8L).toInt()
) {
    override fun sizeOf(key: Int, value: Bitmap): Int = value.byteCount / 1024
}

private val mainHandler = Handler(Looper.getMainLooper())

internal fun rememberPosterUrls(movies: List<Movie>) {
    movies.forEach { movie -> movie.posterUrl?.let { posterUrls[movie.id] = it } }
}

internal fun cachedMoviePoster(movieId: Int): Bitmap? = posterBitmaps.get(movieId)

/**
 * Downloads and decodes the poster of [movieId] into the cache. [onDone] runs on OkHttp's thread
 * with the bitmap, or with null when the movie has no known URL or the download or decoding fails.
 */
internal fun fetchMoviePoster(movieId: Int, onDone: (Bitmap?) -> Unit) {
    val url = posterUrls[movieId]?.toHttpUrlOrNull()
    if (url == null) {
        onDone(null)
        return
    }
    AppHttp.get().newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            onDone(null)
        }

        override fun onResponse(call: Call, response: Response) {
            val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null }
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmap != null) posterBitmaps.put(movieId, bitmap)
            onDone(bitmap)
        }
    })
}

/**
 * Shows the poster of [movieId] in [view], from the cache or else downloaded; each [slot] shows the
 * same image. The view is emptied first, so a recycled view never shows the poster of the movie it
 * showed before.
 */
fun loadMoviePoster(view: ImageView, movieId: Int, slot: PosterSlot) {
    // The tag marks the movie the view shows now; a download that ends after the view was bound
    // to another movie is not drawn.
    view.tag = movieId
    val cached = cachedMoviePoster(movieId)
    if (cached != null) {
        view.setImageBitmap(cached)
        return
    }
    view.setImageDrawable(null)
    fetchMoviePoster(movieId) { bitmap ->
        if (bitmap != null) {
            mainHandler.post { if (view.tag == movieId) view.setImageBitmap(bitmap) }
        }
    }
}
