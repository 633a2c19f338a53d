/*
 * Stores a message in the account's sent folder, which MailImapClient.findSentFolder locates on a
 * freshly opened store. A missing sent folder or any IMAP error is returned as Result.failure. The
 * folder and the store are closed in finally blocks, and errors while closing are ignored.
 */
package com.example.media

import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Store

class SaveToSentFolderAction(
    private val credentials: MailAppCredentials,
    private val message: Message,
) {
    suspend operator fun invoke(): Result<Unit> = try {
        val store = MailImapClient.openStore(credentials)
        try {
            val sent = MailImapClient.findSentFolder(store)
                ?: error("Sent-map niet gevonden")
            try {
                sent.open(Folder.READ_WRITE)
                // Set before appending so the stored copy carries the SEEN flag.
                message.setFlag(Flags.Flag.SEEN, true)
                sent.appendMessages(arrayOf(message))
            } finally {
                sent.closeFolder()
            }
        } finally {
            store.closeStore()
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun Folder.closeFolder() {
        try {
            if (isOpen) close(false)
        } catch (e: Exception) {
        }
    }

    private fun Store.closeStore() {
        try {
            close()
        } catch (e: Exception) {
        }
    }
}
