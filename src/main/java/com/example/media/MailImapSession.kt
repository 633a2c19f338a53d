/*
 * Runs a caller's block against one opened IMAP folder on the IO dispatcher and wraps the outcome,
 * or any exception, in a Result. The store is opened first and then the folder. The finally block
 * closes the folder before the store and swallows close errors, so they cannot replace the result.
 */
package com.example.media

import javax.mail.Folder
import javax.mail.Store
import javax.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open [folderName] (or INBOX when it is null or blank) in [mode]
 * and keep the [Store] alive for [block] (IMAP UID access).
 */
internal suspend fun <T> withImap(
    credentials: MailAppCredentials,
    folderName: String?,
    mode: Int,
    block: suspend (Folder, Store, UIDFolder) -> T,
    expungeOnClose: Boolean = false,
): Result<T> = withContext(Dispatchers.IO) {
    // Both stay null until opened, so finally closes only what was actually acquired.
    var store: Store? = null
    var folder: Folder? = null
    try {
        store = MailImapClient.openStore(credentials)
        val opened = if (folderName.isNullOrBlank()) {
            store.getFolder("INBOX")
        } else {
            store.getFolder(folderName)
        }
        // This early return still runs finally, so the already opened store gets closed.
        if (opened == null) {
            return@withContext Result.failure(IllegalStateException("Map niet gevonden"))
        }
        folder = opened
        opened.open(mode)
        // If the folder does not implement UIDFolder, this cast throws and the caller gets a
        // failure.
        val uidFolder = opened as UIDFolder
        Result.success(block(opened, store, uidFolder))
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        folder?.let { f ->
            try {
                f.close(expungeOnClose)
            } catch (_: Exception) {
            }
        }
        store?.let { s ->
            try {
                s.close()
            } catch (_: Exception) {
            }
        }
    }
}
