/*
 * Holds one message's list data. Recipient, attachment and flag fields default to empty or false.
 */
package com.example.media

data class MailMessageSummary(
        val uid: Long,
        val subject: String,
        val from: String,
        val to: String = "",
        val dateMillis: Long,
        val seen: Boolean,
        val hasAttachments: Boolean = false,
        val flagged: Boolean = false
)
