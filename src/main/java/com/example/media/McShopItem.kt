/*
 * Plain data holder for one priced shop entry with its display emoji.
 */
package com.example.media

data class McShopItem(
    val id: String,
    val label: String,
    val price: Int,
    val emoji: String
)
