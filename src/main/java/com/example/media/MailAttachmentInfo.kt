/*
 * Holds an attachment's file name, MIME type and size in bytes.
 */
package com.example.media

data class MailAttachmentInfo(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long
)
