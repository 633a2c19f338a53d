package com.example.media

import android.widget.Toast

private suspend fun MailActivity.loadFoldersAndInboxTask(creds: MailAppCredentials) {
        // The outcome of creating the standard folders is not checked
        MailImapClient.ensureStandardFolders(creds)
        MailImapClient.listFolders(creds)
            .onSuccess { list ->
                val raw = list.ifEmpty {
                    // An empty folder list becomes a lone Inbox, so folders.first() below never
                    // throws.
                    listOf(MailFolderInfo("Inbox", "INBOX", 0, 0))
                }
                folders = MailFolderOrderStore.applyOrder(
                    raw,
                    MailFolderOrderStore.load(this),
                )
                // Inbox is matched case-insensitively. Without a match, the first folder in the
                // saved order becomes current.
                currentFolder = folders.find { it.fullName.equals("INBOX", ignoreCase = true) }
                    ?: folders.first()
                bindFolderDrawer()
                loadMessages(silent = false)
            }
            .onFailure { e ->
                // Fall back to the inbox so messages can still be loaded
                currentFolder = MailFolderInfo("Inbox", "INBOX", 0, 0)
                bindFolderDrawer()
                loadMessages(silent = false)
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        // Both branches reach this, so loading is hidden whether or not the folder list arrived.
        showLoading(false)
    }
