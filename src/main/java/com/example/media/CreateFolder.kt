/*
 * Checks a trimmed folder name, opens an IMAP store from the credentials and creates the folder
 * only if it is absent. Every outcome, including server errors, comes back as a Result instead of
 * being thrown.
 */
package com.example.media

import javax.mail.Folder
import javax.mail.Store

suspend fun createFolder(folderName: String, credentials: MailAppCredentials): Result<Unit> {
    var store: Store? = null
    return try {
        val name = folderName.trim()
        if (name.isBlank()) return Result.failure(IllegalArgumentException("Naam is verplicht"))
        // The pattern allows only letters, digits, spaces, dots, underscores and hyphens, so a
        // name such as "a/b" is rejected before any connection is made.
        if (!name.matches(Regex("^[A-Za-z0-9 ._\\-]+$"))) {
            return Result.failure(IllegalArgumentException("Alleen letters, cijfers, spaties, . _ -"))
        }
        store = MailImapClient.openStore(credentials)
        val folder = store.getFolder(name)
        if (!folder.exists()) {
            folder.create(Folder.HOLDS_MESSAGES)
            Result.success(Unit)
        } else Result.failure(IllegalStateException("Map bestaat al"))
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        try {
            store?.close()
        } catch (_: Exception) {
        }
    }
}
