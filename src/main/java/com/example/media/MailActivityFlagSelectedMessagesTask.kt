package com.example.media

import android.widget.Toast

private suspend fun MailActivity.flagSelectedMessagesTask(selected: List<MailMessageSummary>, newFlagged: Boolean, creds: MailAppCredentials, folder: String) {
        var failed = false
        selected.forEach { message ->
            if (message.flagged != newFlagged) {
                MailImapClient.setFlagged(creds, folder, message.uid, newFlagged)
                    .onFailure { failed = true }
            }
        }
        // The list is updated locally even when some server updates failed
        val updated = inboxAdapter.currentList.map { message ->
            if (selected.any { it.uid == message.uid }) message.copy(flagged = newFlagged) else message
        }
        inboxAdapter.submitList(MailInboxAdapter.sortMessages(updated))
        selectionMode?.finish()
        Toast.makeText(
            this,
            if (newFlagged) R.string.mail_flagged_toast else R.string.mail_unflagged_toast,
            Toast.LENGTH_SHORT,
        ).show()
        // The error toast follows the flag toast. One failed message among several is enough to
        // show it.
        if (failed) {
            Toast.makeText(this, R.string.mail_load_error, Toast.LENGTH_SHORT).show()
        }
    }
