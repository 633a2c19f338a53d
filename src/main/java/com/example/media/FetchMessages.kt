/*
 * Summarises the last limit messages of a folder, newest first.
 */
package com.example.media

import javax.mail.Folder
import javax.mail.UIDFolder

suspend fun fetchMessages(folder: Folder, uidFolder: UIDFolder, limit: Int): List<MailMessageSummary> {
    val total = folder.messageCount
    if (total <= 0) return emptyList()
    // For example, total 50 and limit 20 give start 31 and messages 31 to 50, while a limit above
    // the total clamps start to 1.
    val start = maxOf(1, total - limit + 1)
    val messages = folder.getMessages(start, total)
    // Newest first
    return messages.reversedArray().mapNotNull { msg -> MailImapClient.messageToSummary(msg, uidFolder) }
}
