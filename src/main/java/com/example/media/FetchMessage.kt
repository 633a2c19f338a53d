/*
 * Loads one message by UID, marks it as seen and builds a MailMessageDetail from its headers and
 * from the body parts that MailBodyParser returns.
 */
package com.example.media

import javax.mail.Flags
import javax.mail.Message
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeUtility

suspend fun fetchMessage(folder: UIDFolder, uid: Long): MailMessageDetail {
    // A UID with no message throws IllegalStateException through error instead of returning null.
    val message = folder.getMessageByUID(uid) ?: error("Bericht niet gevonden")
    if (!message.isSet(Flags.Flag.SEEN)) {
        message.setFlag(Flags.Flag.SEEN, true)
    }
    // For an InternetAddress, the personal name and the address are joined with a space, and a
    // missing name leaves only the address. Other address types fall back to toString.
    val fromAddr = when (val f = message.from?.firstOrNull()) {
        is InternetAddress -> listOfNotNull(f.personal, f.address).joinToString(" ").trim()
        else -> message.from?.firstOrNull()?.toString().orEmpty()
    }
    val parsed = MailBodyParser.parse(message)
    return MailMessageDetail(
        uid = uid,
        subject = message.subject?.let { MimeUtility.decodeText(it) }?.takeIf { it.isNotBlank() } ?: "(geen onderwerp)",
        from = fromAddr.ifBlank { "—" },
        to = MailImapClient.formatAddresses(message.getRecipients(Message.RecipientType.TO)),
        cc = MailImapClient.formatAddresses(message.getRecipients(Message.RecipientType.CC)),
        dateMillis = (message.sentDate ?: message.receivedDate)?.time ?: 0L,
        seen = message.isSet(Flags.Flag.SEEN),
        plainBody = parsed.plain,
        htmlBody = parsed.html,
        attachments = parsed.attachments,
        flagged = message.isSet(Flags.Flag.FLAGGED),
    )
}
