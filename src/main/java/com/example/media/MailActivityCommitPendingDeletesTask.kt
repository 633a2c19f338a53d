package com.example.media

import android.widget.Toast

private suspend fun MailActivity.commitPendingDeletesTask(creds: MailAppCredentials, folder: String, uids: List<Long>) {
        // Success needs no refresh here; only a failure reloads the list and shows the error.
        MailImapClient.deleteMessages(creds, folder, uids)
            .onFailure { e ->
                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                // Reload so messages that failed to delete show up again
                loadMessages(silent = false)
            }
    }
