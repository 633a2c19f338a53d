package com.example.media

/**
 * Where a poster is shown; the width (dp) decides how far the downloaded image is scaled down
 * when decoded.
 */
enum class PosterSlot(val widthDp: Int) {
    CARD(180),
    SHEET(360),
}
