/*
 * Holds one outgoing attachment's name, MIME type and raw bytes, with equality and hashing based
 * on the byte content rather than the array reference.
 */
package com.example.media

data class MailOutgoingAttachment(
        val fileName: String,
        val mimeType: String,
        val data: ByteArray
) {
    // Compares the attachment bytes by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MailOutgoingAttachment
        return fileName == other.fileName && mimeType == other.mimeType && data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals compares, so equal attachments get equal
        // hashes.
        var result = fileName.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
