package com.example.media

import android.view.View

private suspend fun MailActivity.retryAfterAuthFailure(sid: String, onSuccess: () -> Unit) {
    // Field, store and views all get the new credentials before onSuccess runs, so it sees them.
    MailAppRepository.refreshCredentials(sid).onSuccess { c ->
        credentials = c
        MailCredentialsStore.save(this, c)
        bindCredentials(c)
        onSuccess()
    }.onFailure { err ->
        showLoading(false)
        refresh.isRefreshing = false
        errorView.text = err.message ?: getString(R.string.mail_load_error)
        errorView.visibility = View.VISIBLE
    }
}
