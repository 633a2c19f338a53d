package com.example.media

/** Concept van een op te stellen bericht, eventueel als antwoord of doorsturing. */
data class MailComposeDraft(
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val replyToUid: Long? = null,
    val forwardUid: Long? = null,
)
