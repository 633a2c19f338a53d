package com.example.media

/**
 * One sort rule of the app's Sieve script: mail whose From header contains fromContains is filed
 * into moveToFolder (a folder's full name), or dropped when discard is set.
 */
data class MailRule(
    val id: String,
    val fromContains: String,
    val moveToFolder: String?,
    val discard: Boolean
) {
    /** One line for the rule list and the delete confirmation. */
    fun summaryText(): String =
        if (discard) "Van \"$fromContains\" → verwijderen" else "Van \"$fromContains\" → ${moveToFolder.orEmpty()}"
}
