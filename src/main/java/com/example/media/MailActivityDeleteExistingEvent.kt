package com.example.media

import android.widget.Toast

private suspend fun MailActivity.deleteExistingEvent(creds: MailAppCredentials, existing: CalendarEvent) {
    CalDavClient.deleteEvent(creds, existing).onSuccess {
        Toast.makeText(this, R.string.mail_agenda_deleted, Toast.LENGTH_SHORT).show()
        // Reload the agenda only after a confirmed delete; failures leave the list unchanged.
        loadAgenda(false)
    }.onFailure { err ->
        Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
    }
}
