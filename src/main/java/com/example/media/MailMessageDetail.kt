package com.example.media

/**
 * Either body may be null; flagged is false unless given.
 */
data class MailMessageDetail(
        val uid: Long,
        val subject: String,
        val from: String,
        val to: String,
        val cc: String,
        val dateMillis: Long,
        val seen: Boolean,
        /** Plain text body, if available. */
        val plainBody: String?,
        /** HTML body, if available. */
        val htmlBody: String?,
        val attachments: List<MailAttachmentInfo>,
        val flagged: Boolean = false
)
