package com.example.media

import android.content.Context
import android.content.SharedPreferences

/**
 * Playback positions kept on this device: per movie the position and duration in milliseconds,
 * and the ids of the movies that were started and not yet finished.
 */
object PlaybackProgressStore {
    private const val PREFS = "playback_progress"
    private const val KEY_CONTINUE_IDS = "continue_watching_ids"
    private const val KEY_POSITION_PREFIX = "position_ms_"
    private const val KEY_DURATION_PREFIX = "duration_ms_"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The ids are kept as a string set; entries that are not numbers are skipped.
     */
    fun getContinueWatchingMovieIds(context: Context): Set<Long> =
        prefs(context).getStringSet(KEY_CONTINUE_IDS, null).orEmpty()
            .mapNotNull { it.trim().toLongOrNull() }
            .toSet()

    /** 0 when nothing is stored for the movie. */
    fun getPositionMs(context: Context, movieId: Int): Long =
        prefs(context).getLong(KEY_POSITION_PREFIX + movieId, 0L)

    /**
     * Position divided by duration, e.g. 30 of 120 minutes gives 0.25; null without a stored
     * position or duration.
     */
    fun getWatchProgressFraction(context: Context, movieId: Int): Float? {
        val durationMs = prefs(context).getLong(KEY_DURATION_PREFIX + movieId, 0L)
        val positionMs = getPositionMs(context, movieId)
        if (durationMs <= 0L || positionMs <= 0L) return null
        return positionMs.toFloat() / durationMs.toFloat()
    }
}
