/*
 * Holds one picked attachment: uri identifies it, and displayName is shown.
 */
package com.example.media

import android.net.Uri

data class MailComposeAttachmentItem(
    val uri: Uri,
    val displayName: String,
)
