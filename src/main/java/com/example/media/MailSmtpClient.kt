package com.example.media

import java.util.Date
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Versturen van mail via SMTP (javax.mail).
 * Een verstuurd bericht wordt daarna als kopie in de Verzonden-map bewaard.
 */
object MailSmtpClient {

    /**
     * Sends one message from the account's address. [to], [cc] and [bcc] are comma-separated
     * address lists; blank [cc] and [bcc] are left out. A non-blank [signature] is appended below
     * the body after the usual "-- " separator line.
     */
    suspend fun send(
        credentials: MailAppCredentials,
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String,
        signature: String,
        attachments: List<MailOutgoingAttachment>,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val props = Properties().apply {
                put("mail.transport.protocol", "smtp")
                put("mail.smtp.host", credentials.smtpHost)
                put("mail.smtp.port", credentials.smtpPort.toString())
                put("mail.smtp.auth", "true")
                put("mail.smtp.starttls.enable", credentials.smtpStartTls.toString())
                // Connect and read timeouts are in milliseconds, as for IMAP.
                put("mail.smtp.connectiontimeout", "20000")
                put("mail.smtp.timeout", "20000")
            }
            val session = Session.getInstance(props, null)
            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(credentials.mailAddress))
                setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
                if (cc.isNotBlank()) setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc))
                if (bcc.isNotBlank()) setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc))
                setSubject(subject, "UTF-8")
                sentDate = Date()
            }
            val text = if (signature.isBlank()) body else "$body\n\n-- \n$signature"
            if (attachments.isEmpty()) {
                message.setText(text, "UTF-8")
            } else {
                val multipart = MimeMultipart()
                multipart.addBodyPart(MimeBodyPart().apply { setText(text, "UTF-8") })
                attachments.forEach { attachment ->
                    multipart.addBodyPart(
                        MimeBodyPart().apply {
                            dataHandler = DataHandler(ByteArrayDataSource(attachment.data, attachment.mimeType))
                            fileName = attachment.fileName
                        },
                    )
                }
                message.setContent(multipart)
            }
            message.saveChanges()
            Transport.send(message, credentials.smtpUsername, credentials.smtpPassword)
            // The message has gone out at this point; a failed copy to Sent does not turn the send
            // into a failure.
            SaveToSentFolderAction(credentials, message)()
            Unit
        }
    }
}
