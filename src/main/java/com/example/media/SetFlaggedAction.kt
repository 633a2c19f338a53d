/*
 * Sets or clears FLAGGED on the message with the given UID, in a folder the caller has already
 * opened; an unknown UID throws.
 */
package com.example.media

import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Store
import javax.mail.UIDFolder

class SetFlaggedAction(
    private val uid: Long,
    private val flagged: Boolean,
) {
    suspend operator fun invoke(folder: Folder, store: Store, uidFolder: UIDFolder) {
        val message = uidFolder.getMessageByUID(uid)
            ?: error("Bericht niet gevonden")
        message.setFlag(Flags.Flag.FLAGGED, flagged)
    }
}
