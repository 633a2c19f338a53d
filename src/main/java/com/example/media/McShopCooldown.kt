/*
 * Keeps one shared shop cooldown as an absolute end time in private preferences. startGlobal sets
 * it to one minute from now, and globalRemainingSec counts down to it.
 */
package com.example.media

import android.content.Context

object McShopCooldown {
    private const val PREFS = "mc_shop"
    private const val KEY_GLOBAL = "global_end"

    fun globalRemainingSec(ctx: Context): Int {
        val end = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_GLOBAL, 0L)
        // Truncates to whole seconds, so 59,500 ms left gives 59. A stored end in the past, or the
        // default 0, gives a negative value that is clamped to 0.
        return ((end - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)
    }

    fun startGlobal(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_GLOBAL, System.currentTimeMillis() + 60_000L)
            .apply()
    }
}
