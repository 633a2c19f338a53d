/*
 * Moves one message, found by its UID, from one IMAP folder to another by copying it to the target
 * and then marking the original DELETED. Store, source and target are opened in that order, and
 * nested finally blocks close them in reverse even when a step fails. Any exception, including a
 * source folder that is not a UIDFolder or an unknown UID, comes back as Result.failure rather
 * than being thrown.
 */
package com.example.media

import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Store
import javax.mail.UIDFolder

class MoveMessageAction(
    private val credentials: MailAppCredentials,
    private val fromFolder: String,
    private val uid: Long,
    private val toFolder: String,
) {
    suspend operator fun invoke(): Result<Unit> = try {
        val store = MailImapClient.openStore(credentials)
        try {
            val source = store.getFolder(fromFolder)
            try {
                source.open(Folder.READ_WRITE)
                val uidFolder = source as UIDFolder
                val message = uidFolder.getMessageByUID(uid)
                    ?: error("Bericht niet gevonden")
                val target = store.getFolder(toFolder)
                try {
                    target.open(Folder.READ_WRITE)
                    source.copyMessages(arrayOf(message), target)
                    message.setFlag(Flags.Flag.DELETED, true)
                    // Closing with expunge removes the original that was just flagged DELETED;
                    // because the copy ran first, a failed copy leaves the original in place.
                    source.close(true)
                    target.close(false)
                } finally {
                    target.closeFolder()
                }
            } finally {
                source.closeFolder()
            }
        } finally {
            store.closeStore()
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Skips folders already closed in the try block and swallows close errors, so cleanup cannot
     * hide the original failure.
     */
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
