/*
 * Searches one folder for messages whose subject, sender or body contains the query. It returns
 * summaries of at most limit messages, newest first. A blank query falls back to a plain fetch of
 * the folder. The search runs read-only inside MailImapClient.withImap, which provides the folder
 * and its UID view.
 */
package com.example.media

import javax.mail.Folder
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm

class SearchMessagesAction(
    private val query: String,
    private val credentials: MailAppCredentials,
    private val folderName: String,
    private val limit: Int,
) {
    suspend operator fun invoke(): Result<List<MailMessageSummary>> {
        val trimmed = query.trim()
        if (trimmed.isBlank()) {
            return MailImapClient.fetchMessages(credentials, folderName, limit)
        }
        return MailImapClient.withImap(credentials, folderName, Folder.READ_ONLY) { folder, _, uidFolder ->
            val term = OrTerm(
                arrayOf<SearchTerm>(
                    SubjectTerm(trimmed),
                    FromStringTerm(trimmed),
                    BodyTerm(trimmed),
                ),
            )
            // The server returns every match, and sorting and trimming happen locally.
            val messages = folder.search(term)
            // Newest first; without a sent date the received date is used
            val sorted = messages.sortedByDescending {
                // Messages with neither date get 0 and sort last.
                it.sentDate?.time ?: it.receivedDate?.time ?: 0L
            }
            // The cut to limit comes before null summaries are dropped, so fewer than limit
            // results can come back.
            sorted.take(limit).mapNotNull { msg ->
                MailImapClient.messageToSummary(msg, uidFolder)
            }
        }
    }
}
