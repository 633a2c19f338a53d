/*
 * Holds one mail account's IMAP, SMTP, CalDAV and webmail settings, separate credentials per
 * protocol and an expiry string.
 */
package com.example.media

data class MailAppCredentials(
    val mailAddress: String,
    val imapHost: String,
    val imapPort: Int,
    val imapSsl: Boolean,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpStartTls: Boolean,
    val caldavEnabled: Boolean,
    val caldavUrl: String,
    val webmailUrl: String,
    val imapUsername: String,
    val imapPassword: String,
    val smtpUsername: String,
    val smtpPassword: String,
    val expiresAt: String,
) {
    /**
     * True whenever the IMAP username contains "@", so "a@b" gives true, while "a" or an empty
     * username gives false.
     */
    fun usesLegacyImapUsername(): Boolean = imapUsername.contains("@")
}
