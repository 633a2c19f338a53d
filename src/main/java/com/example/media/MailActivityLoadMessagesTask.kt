package com.example.media

private suspend fun MailActivity.loadMessagesTask(query: String, creds: MailAppCredentials, folder: String, allowAuthRetry: Boolean) {
        // A blank or whitespace-only query fetches the whole folder instead of searching.
        val result = if (query.isNotBlank()) {
            MailImapClient.searchMessages(creds, folder, query)
        } else {
            MailImapClient.fetchMessages(creds, folder)
        }
        result
            .onSuccess { list -> applyLoadedMessages(list) }
            .onFailure { e ->
                handleMailError(e, allowAuthRetry) { loadMessages(silent = false, allowAuthRetry = false) }
            }
        showLoading(false)
        refresh.isRefreshing = false
    }
