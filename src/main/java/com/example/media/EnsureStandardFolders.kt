/*
 * Opens one store and creates each name in MailImapClient.STANDARD_FOLDERS that does not exist
 * yet, so repeated calls leave existing folders alone. The first error stops the loop and becomes
 * the failed Result.
 */
package com.example.media

import javax.mail.Folder
import javax.mail.Store

suspend fun ensureStandardFolders(credentials: MailAppCredentials): Result<Unit> {
    var store: Store? = null
    return try {
        store = MailImapClient.openStore(credentials)
        for (name in MailImapClient.STANDARD_FOLDERS) {
            val folder = store.getFolder(name)
            if (!folder.exists()) folder.create(Folder.HOLDS_MESSAGES)
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        try {
            store?.close()
        } catch (_: Exception) {
        }
    }
}
