/*
 * Flattens an IMAP message's MIME tree into one plain-text body, one HTML body and a list of
 * attachment descriptions. parse creates the three accumulators and passes them to collectParts.
 * collectParts recurses depth-first through multipart containers and appends each leaf's result in
 * tree order. Each part is handled in its own try, so a part that fails to read is skipped while
 * its siblings are still collected.
 */
package com.example.media

import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeUtility

/** Haalt platte tekst, HTML en bijlagegegevens uit IMAP-berichten. */
object MailBodyParser {

    data class ParsedBody(
        val plain: String?,
        val html: String?,
        val attachments: List<MailAttachmentInfo>,
    )

    fun parse(message: Message): ParsedBody {
        val plainOut = StringBuilder()
        val htmlOut = StringBuilder()
        val attachments = mutableListOf<MailAttachmentInfo>()
        collectParts(message, plainOut, htmlOut, attachments)
        /**
         * Whitespace-only results become null, so a message with no text part, or only empty ones,
         * gives plain == null rather than "".
         */
        val plain = plainOut.toString().trim().takeIf { it.isNotBlank() }
        val html = htmlOut.toString().trim().takeIf { it.isNotBlank() }
        return ParsedBody(plain, html, attachments)
    }

    private fun collectParts(
        part: Part,
        plainOut: StringBuilder,
        htmlOut: StringBuilder,
        attachments: MutableList<MailAttachmentInfo>,
    ) {
        try {
            when {
                // Text parts are tested before the attachment branch, so a text/plain part with a
                // file name but no attachment disposition goes into the body, not into
                // attachments.
                part.isMimeType("text/plain") && !Part.ATTACHMENT.equals(part.disposition, true) -> {
                    plainOut.append(readText(part))
                }

                part.isMimeType("text/html") && !Part.ATTACHMENT.equals(part.disposition, true) -> {
                    htmlOut.append(readText(part))
                }

                part.isMimeType("multipart/*") -> {
                    val multipart = part.content as Multipart
                    for (i in 0 until multipart.count) {
                        collectParts(multipart.getBodyPart(i), plainOut, htmlOut, attachments)
                    }
                }

                Part.ATTACHMENT.equals(part.disposition, true) ||
                    !part.fileName.isNullOrBlank() -> {
                    val rawName = part.fileName
                    // MimeUtility decodes encoded-word file names; a missing or blank name becomes
                    // "bijlage".
                    val name = rawName?.let { MimeUtility.decodeText(it) }.orEmpty().ifBlank { "bijlage" }
                    // Only the bare type is kept: "application/pdf; name=a.pdf" gives
                    // "application/pdf".
                    val mime = part.contentType?.substringBefore(';')?.trim().orEmpty()
                    // getSize returns -1 when the size is unknown; that is stored as 0.
                    val size = part.size.toLong().coerceAtLeast(0)
                    attachments.add(
                        MailAttachmentInfo(
                            fileName = name,
                            mimeType = mime,
                            sizeBytes = size,
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            // Overslaan ongeldige deelonderdelen.
        }
    }

    private fun readText(part: Part): String {
        return try {
            part.content?.toString().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
