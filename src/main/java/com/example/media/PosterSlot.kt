package com.example.media

/** Where a poster is shown: the films grid or the movie's bottom sheet. */
enum class PosterSlot {
    CARD,
    SHEET,
}
