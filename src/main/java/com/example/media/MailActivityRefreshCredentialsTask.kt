package com.example.media

import android.widget.Toast

private suspend fun MailActivity.refreshCredentialsTask(sid: String) {
        MailAppRepository.refreshCredentials(sid)
            .onSuccess { creds ->
                credentials = creds
                // This saves, binds and reloads in the same order as the initial fetch. On
                // failure, the previous credentials stay in place.
                MailCredentialsStore.save(this, creds)
                bindCredentials(creds)
                Toast.makeText(this, R.string.mail_token_refreshed, Toast.LENGTH_SHORT).show()
                loadFoldersAndInbox()
            }
            .onFailure { e ->
                Toast.makeText(
                    this,
                    e.message ?: getString(R.string.mail_load_error),
                    Toast.LENGTH_LONG,
                ).show()
            }
        showLoading(false)
    }
