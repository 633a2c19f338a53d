package com.example.media

/**
 * Shared catalog constants: page size, kids-mode values, and special category keys that have
 * double-underscore markers.
 */
object MovieCatalog {
    const val PAGE_SIZE = 36
    const val KIDS_MODE = "kids"
    const val KIDS_REGULAR = "regular"
    const val CATEGORY_ALL = "all"
    const val CATEGORY_CONTINUE = "__continue__"
    const val CATEGORY_REWATCH = "__rewatch__"
    const val CATEGORY_OVERIG = "__overig__"
}
