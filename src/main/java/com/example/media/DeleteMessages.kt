/*
 * Sets the DELETED flag on each message found by UID and silently skips UIDs with no message.
 */
package com.example.media

import javax.mail.Flags
import javax.mail.UIDFolder

suspend fun deleteMessages(folder: UIDFolder, uids: List<Long>) {
    for (uid in uids) {
        val message = folder.getMessageByUID(uid) ?: continue
        message.setFlag(Flags.Flag.DELETED, true)
    }
}
