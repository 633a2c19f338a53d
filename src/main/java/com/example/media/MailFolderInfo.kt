/*
 * Holds one folder's display name, full name and counts.
 */
package com.example.media

data class MailFolderInfo(
    val name: String,
    val fullName: String,
    val messageCount: Int,
    val unreadCount: Int
)
