package com.example.media

private suspend fun MailActivity.ensureCredentialsAndLoadTask(sid: String) {
        MailAppRepository.fetchCredentials(sid)
            .onSuccess { creds ->
                credentials = creds
                MailCredentialsStore.save(this, creds)
                bindCredentials(creds)
                loadFoldersAndInbox()
            }
            .onFailure { e ->
                showError(e.message ?: getString(R.string.mail_load_error))
            }
        // This runs after either outcome, so the spinner clears on success and on failure alike.
        showLoading(false)
    }
