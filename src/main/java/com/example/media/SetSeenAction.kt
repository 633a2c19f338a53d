/*
 * Sets or clears SEEN on the message with this UID in a caller-opened folder; an unknown UID
 * throws.
 */
package com.example.media

import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Store
import javax.mail.UIDFolder

class SetSeenAction(
    private val uid: Long,
    private val seen: Boolean,
) {
    suspend operator fun invoke(folder: Folder, store: Store, uidFolder: UIDFolder) {
        val message = uidFolder.getMessageByUID(uid)
            ?: error("Bericht niet gevonden")
        message.setFlag(Flags.Flag.SEEN, seen)
    }
}
