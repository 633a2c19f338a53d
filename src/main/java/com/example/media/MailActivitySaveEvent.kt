package com.example.media

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

private suspend fun MailActivity.saveEvent(
    creds: MailAppCredentials,
    info: CalendarInfo,
    event: CalendarEvent,
    dialog: AlertDialog,
) {
    CalDavClient.saveEvent(creds, info, event).onSuccess {
        Toast.makeText(this, R.string.mail_agenda_saved, Toast.LENGTH_SHORT).show()
        // The dialog closes only on success; a failed save leaves it open behind the error toast.
        dialog.dismiss()
        loadAgenda(false)
    }.onFailure { err ->
        Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
    }
}
