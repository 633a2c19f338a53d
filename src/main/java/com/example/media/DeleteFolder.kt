/*
 * Deletes a folder by full name after refusing protected names. A missing folder and server errors
 * both come back as a failed Result.
 */
package com.example.media

import javax.mail.Folder
import javax.mail.Store

suspend fun deleteFolder(fullName: String, credentials: MailAppCredentials): Result<Unit> {
    // The protected-name check runs before the store is opened, so a refused name costs no
    // connection.
    if (MailImapClient.isProtectedFolder(fullName)) {
        return Result.failure(IllegalStateException("Systeemmap kan niet worden verwijderd"))
    }
    var store: Store? = null
    var folder: Folder? = null
    return try {
        store = MailImapClient.openStore(credentials)
        folder = store.getFolder(fullName)
        if (!folder.exists()) {
            Result.failure(IllegalStateException("Map niet gevonden"))
        } else {
            folder.delete(true)
            Result.success(Unit)
        }
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        try {
            // Closing the folder and closing the store each have their own try, so a failed folder
            // close still lets the store close.
            if (folder != null && folder.isOpen) folder.close(false)
        } catch (_: Exception) {
        }
        try {
            store?.close()
        } catch (_: Exception) {
        }
    }
}
