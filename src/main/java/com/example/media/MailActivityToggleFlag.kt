package com.example.media

import android.widget.Toast

private suspend fun MailActivity.toggleFlag(
    creds: MailAppCredentials,
    folder: String,
    item: MailMessageSummary,
    newFlagged: Boolean,
) {
    MailImapClient.setFlagged(creds, folder, item.uid, newFlagged).onSuccess {
        // The row changes only after the server accepts the flag, so a failure keeps the old state
        // shown.
        updateMessageInList(item.copy(flagged = newFlagged))
        Toast.makeText(
            this,
            if (newFlagged) R.string.mail_flagged_toast else R.string.mail_unflagged_toast,
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { err ->
        Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
    }
}
