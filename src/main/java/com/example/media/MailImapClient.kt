/*
 * Reads and manages an IMAP mailbox through JavaMail, with every public suspend operation running
 * on Dispatchers.IO and reporting failure as a failed Result instead of throwing. Each operation
 * opens a fresh connected Store through openStore and closes it in a finally block, so no
 * connection is shared between calls. Message-level actions go through withImap, which opens the
 * named folder in the requested mode, requires UID support, runs the block and then closes the
 * folder before the store. Messages are addressed by IMAP UID, and messageToSummary and
 * formatAddresses turn JavaMail messages into display data. Folder-name helpers map the Sent,
 * Drafts, Trash and Junk aliases to display labels, sort positions, count suppression and deletion
 * protection.
 */
package com.example.media

import java.util.Locale
import java.util.Properties
import javax.mail.Address
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Session
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeUtility
import javax.mail.search.BodyTerm
import javax.mail.search.FromTerm
import javax.mail.search.OrTerm
import javax.mail.search.SubjectTerm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lezen van mail via IMAP (javax.mail).
 * Alle blocking-calls draaien op Dispatchers.IO.
 */
object MailImapClient {

    /**
     * Builds a new Properties and Session on every call and returns a connected Store that the
     * caller owns and must close; connect and read timeouts are 20000 ms, and port and SSL are
     * stored as strings because Properties.getProperty only returns String values.
     */
    fun openStore(credentials: MailAppCredentials): Store {
        val props = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.host", credentials.imapHost)
            put("mail.imaps.port", credentials.imapPort.toString())
            put("mail.imaps.ssl.enable", credentials.imapSsl.toString())
            put("mail.imaps.connectiontimeout", "20000")
            put("mail.imaps.timeout", "20000")
        }
        val session = Session.getInstance(props, null)
        val store = session.getStore("imaps")
        store.connect(credentials.imapHost, credentials.imapUsername, credentials.imapPassword)
        return store
    }

    /**
     * Lists INBOX plus every folder that list("*") returns at any depth below the default folder,
     * each with its total and unread count, sorted for display.
     */
    suspend fun listFolders(credentials: MailAppCredentials): Result<List<MailFolderInfo>> =
        withContext(Dispatchers.IO) {
            runCatching {
                fun Folder.toInfo(): MailFolderInfo {
                    // A failing message count becomes 0, so one unreadable folder does not fail
                    // the whole listing.
                    val total = runCatching { messageCount }.getOrDefault(0)
                    // Folders matching a Sent, Drafts or Trash alias always report 0 unread.
                    val unread = if (shouldShowFolderCounts(fullName)) {
                        runCatching { getUnreadMessageCount() }
                            .getOrElse {
                                // Fallback: telling op SEEN-flag
                                runCatching {
                                    // This fallback opens the folder read-only and counts messages
                                    // without the SEEN flag, closing without expunge; a message
                                    // whose flag check throws is counted as read, and a failing
                                    // open yields 0.
                                    open(Folder.READ_ONLY)
                                    val count = messages?.count { msg ->
                                        runCatching { !msg.isSet(Flags.Flag.SEEN) }.getOrDefault(false)
                                    } ?: 0
                                    close(false)
                                    count
                                }.getOrDefault(0)
                            }
                    } else {
                        0
                    }
                    return MailFolderInfo(
                        fullName = fullName,
                        name = prettifyFolderName(fullName),
                        unreadCount = unread,
                        messageCount = total
                    )
                }

                val store = openStore(credentials)
                try {
                    // INBOX altijd eerst
                    val folders = mutableListOf<MailFolderInfo>()
                    // INBOX is looked up explicitly, and the loop below skips any folder named
                    // INBOX in any case, so it appears exactly once.
                    store.getFolder("INBOX").takeIf { it.exists() }?.let { folders.add(it.toInfo()) }
                    store.defaultFolder.list("*").forEach { f ->
                        if (f.fullName.equals("INBOX", ignoreCase = true)) return@forEach
                        folders.add(f.toInfo())
                    }
                    // Sorts by folderSortKey and then by lowercased display name; for example
                    // Trash (key 4) comes before Archive (key 10), while a nested name such as
                    // INBOX.Sent gets key 10 because the key matches the whole name.
                    folders.sortedWith(compareBy({ folderSortKey(it.fullName) }, { it.name.lowercase() }))
                } finally {
                    store.close()
                }
            }
        }

    /**
     * Returns the newest `limit` messages by sequence number, newest first, with the folder opened
     * read-only.
     */
    suspend fun fetchMessages(
        credentials: MailAppCredentials,
        folderName: String,
        limit: Int = 50
    ): Result<List<MailMessageSummary>> = withImap(credentials, folderName, Folder.READ_ONLY) { folder, _, uidFolder ->
        val total = folder.messageCount
        if (total == 0) return@withImap emptyList()
        // For total 120 and limit 50 this gives from 71, so messages 71..120 are fetched; for
        // total 30 it gives max(1, -19) = 1, so all messages are fetched.
        val from = maxOf(1, total - limit + 1)
        // Reversing puts the highest sequence number first; messages whose summary fails are
        // dropped, so the list can be shorter than limit.
        folder.getMessages(from, total)
            .reversed()
            .mapNotNull { msg -> messageToSummary(msg, uidFolder) }
    }

    /**
     * Searches subject, sender and body without withImap, so a missing folder or a folder without
     * UID support yields an empty list rather than a failure.
     */
    suspend fun searchMessages(
        credentials: MailAppCredentials,
        folderName: String,
        query: String,
        limit: Int = 50
    ): Result<List<MailMessageSummary>> = withContext(Dispatchers.IO) {
        runCatching {
            val store = openStore(credentials)
            try {
                val folder = store.getFolder(folderName).apply {
                    // This return leaves the whole runCatching with an empty list, and the finally
                    // block still closes the store.
                    if (!exists()) return@runCatching emptyList()
                    open(Folder.READ_ONLY)
                }
                val uidFolder = folder as? UIDFolder ?: return@runCatching emptyList()
                // InternetAddress is parsed non-strictly; if building the sender term or running
                // the search throws, the search is retried on subject and body only.
                val found = runCatching {
                    folder.search(
                        OrTerm(
                            arrayOf(
                                SubjectTerm(query),
                                FromTerm(InternetAddress(query, false)),
                                BodyTerm(query),
                            )
                        )
                    )
                }.getOrElse {
                    // Plain-text zoekterm die geen geldig e-mailadres is (bijv. "factuur"):
                    // alleen op onderwerp en body zoeken.
                    folder.search(
                        OrTerm(
                            arrayOf(
                                SubjectTerm(query),
                                BodyTerm(query),
                            )
                        )
                    )
                }
                // The limit is applied before conversion, so dropped summaries can leave fewer
                // results; the folder is closed only after the summaries have been read from it,
                // and errors from closing are ignored.
                found.take(limit)
                    .mapNotNull { msg -> messageToSummary(msg, uidFolder) }
                    .also { runCatching { folder.close(false) } }
            } finally {
                store.close()
            }
        }
    }

    /**
     * Opens the folder READ_WRITE so that reading a message can also mark it SEEN; a missing UID
     * or a failed summary becomes a failed Result.
     */
    suspend fun fetchMessage(
        credentials: MailAppCredentials,
        folderName: String,
        uid: Long
    ): Result<MailMessageDetail> = withImap(credentials, folderName, Folder.READ_WRITE) { folder, _, uidFolder ->
        val msg = uidFolder.getMessageByUID(uid) ?: error("Bericht niet gevonden")
        val summary = messageToSummary(msg, uidFolder) ?: error("Bericht kon niet worden geladen")
        // MailBodyParser.parse supplies the plain body, the HTML body and the attachments for the
        // detail.
        val parsed = MailBodyParser.parse(msg)
        // Marking SEEN needs READ_WRITE. The summary was read before the flag was set, so seen
        // is set below to match.
        msg.setFlag(Flags.Flag.SEEN, true)
        // Unlike the summary, TO and CC are formatted separately here, without the summary's
        // fallback from TO to CC.
        MailMessageDetail(
            uid = summary.uid,
            subject = summary.subject,
            from = summary.from,
            to = formatAddresses(msg.getRecipients(Message.RecipientType.TO)),
            cc = formatAddresses(msg.getRecipients(Message.RecipientType.CC)),
            dateMillis = summary.dateMillis,
            seen = true,
            plainBody = parsed.plain,
            htmlBody = parsed.html,
            attachments = parsed.attachments,
            flagged = summary.flagged
        )
    }

    /**
     * Sets or clears SEEN on one message; the trailing map discards the block's value and yields
     * Unit.
     */
    suspend fun setSeen(
        credentials: MailAppCredentials,
        folderName: String,
        uid: Long,
        seen: Boolean
    ): Result<Unit> = withImap(credentials, folderName, Folder.READ_WRITE) { folder, _, uidFolder ->
        val msg = uidFolder.getMessageByUID(uid) ?: error("Bericht niet gevonden")
        msg.setFlag(Flags.Flag.SEEN, seen)
    }.map { }

    /**
     * Delegates to deleteMessages with a single UID.
     */
    suspend fun deleteMessage(
        credentials: MailAppCredentials,
        folderName: String,
        uid: Long
    ): Result<Unit> = deleteMessages(credentials, folderName, listOf(uid))

    /**
     * Flags each UID as DELETED in order, and expungeOnClose makes withImap's close(true) expunge
     * them; because the close runs in a finally block, messages flagged before a missing UID are
     * still expunged even though the Result fails.
     */
    suspend fun deleteMessages(
        credentials: MailAppCredentials,
        folderName: String,
        uids: List<Long>
    ): Result<Unit> = withImap(credentials, folderName, Folder.READ_WRITE, expungeOnClose = true) { folder, _, uidFolder ->
        uids.forEach { uid ->
            val msg = uidFolder.getMessageByUID(uid) ?: error("Bericht $uid niet gevonden")
            msg.setFlag(Flags.Flag.DELETED, true)
        }
    }.map { }

    /**
     * Sets or clears FLAGGED on one message, returning Unit on success.
     */
    suspend fun setFlagged(
        credentials: MailAppCredentials,
        folderName: String,
        uid: Long,
        flagged: Boolean
    ): Result<Unit> = withImap(credentials, folderName, Folder.READ_WRITE) { folder, _, uidFolder ->
        val msg = uidFolder.getMessageByUID(uid) ?: error("Bericht niet gevonden")
        msg.setFlag(Flags.Flag.FLAGGED, flagged)
    }.map { }

    /**
     * Moves one message by copying it and then expunging the source copy; the target folder is
     * created when missing, and an absent source folder fails when it is opened.
     */
    suspend fun moveMessage(
        credentials: MailAppCredentials,
        fromFolder: String,
        toFolder: String,
        uid: Long
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val store = openStore(credentials)
            try {
                val source = store.getFolder(fromFolder).apply { open(Folder.READ_WRITE) }
                val uidFolder = source as? UIDFolder ?: error("IMAP ondersteunt geen UID")
                val msg = uidFolder.getMessageByUID(uid) ?: error("Bericht niet gevonden")
                val target = store.getFolder(toFolder).apply {
                    if (!exists()) create(Folder.HOLDS_MESSAGES)
                }
                // IMAP MOVE (kopie + delete)
                source.copyMessages(arrayOf(msg), target)
                // DELETED is set only after the copy returns, so a failed copy leaves the source
                // message untouched.
                msg.setFlag(Flags.Flag.DELETED, true)
                // Closing with expunge removes every message flagged DELETED in the source folder,
                // not only the moved one.
                source.close(true)
            } finally {
                store.close()
            }
        }
    }

    /**
     * Creates each missing name in STANDARD_FOLDERS by exact name, without checking aliases, so a
     * server with only Sent Items also gets a Sent folder.
     */
    suspend fun ensureStandardFolders(credentials: MailAppCredentials): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val store = openStore(credentials)
                try {
                    STANDARD_FOLDERS.forEach { name ->
                        val folder = store.getFolder(name)
                        if (!folder.exists()) {
                            folder.create(Folder.HOLDS_MESSAGES)
                        }
                    }
                } finally {
                    store.close()
                }
            }
        }

    /**
     * Sla een recent verstuurde MIME-boodschap in de Verzonden-map op.
     */
    suspend fun saveToSentFolder(
        credentials: MailAppCredentials,
        message: Message,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Appends the message to the first existing folder among Sent, Sent Items and Sent
        // Messages, in that order, and fails when none exists.
        runCatching {
            val store = openStore(credentials)
            try {
                val folder = findSentFolder(store) ?: error("Verzonden-map niet gevonden")
                folder.open(Folder.READ_WRITE)
                folder.appendMessages(arrayOf(message))
                folder.close(false)
            } finally {
                store.close()
            }
        }
    }

    /**
     * Folder names that ensureStandardFolders creates when missing.
     */
    val STANDARD_FOLDERS = listOf("Sent", "Drafts", "Trash", "Junk")

    // Aliassen van speciale mappen (diverse clients/providers gebruiken andere namen).
    private val SENT_FOLDER_NAMES = listOf("Sent", "Sent Items", "Sent Messages")
    private val DRAFTS_FOLDER_NAMES = listOf("Drafts", "Draft")
    private val TRASH_FOLDER_NAMES = listOf("Trash", "Deleted", "Deleted Items")

    /**
     * Matches names case-insensitively against the full name or its last segment after '/' and
     * then '.'; for example INBOX.Sent Items gives Sent Items and matches, while a last segment of
     * Sent Mail matches nothing.
     */
    private fun matchesFolderName(fullName: String, names: List<String>): Boolean {
        val simple = fullName.substringAfterLast('/').substringAfterLast('.')
        return names.any { it.equals(fullName, ignoreCase = true) || it.equals(simple, ignoreCase = true) }
    }

    fun isSentFolder(fullName: String): Boolean = matchesFolderName(fullName, SENT_FOLDER_NAMES)

    fun isDraftsFolder(fullName: String): Boolean = matchesFolderName(fullName, DRAFTS_FOLDER_NAMES)

    fun isTrashFolder(fullName: String): Boolean = matchesFolderName(fullName, TRASH_FOLDER_NAMES)

    /**
     * Tellingen (ongelezen / totaal) slaan we over voor Verzonden,
     * Concepten en Prullenbak — daar wil je geen "ongelezen" ballonnetje zien.
     */
    fun shouldShowFolderCounts(fullName: String): Boolean =
        !isSentFolder(fullName) && !isDraftsFolder(fullName) && !isTrashFolder(fullName)

    /**
     * Looks names up only as exact full names, so unlike matchesFolderName a nested folder such as
     * INBOX.Sent is not found.
     */
    fun findSentFolder(store: javax.mail.Store): Folder? {
        for (name in SENT_FOLDER_NAMES) {
            val f = store.getFolder(name)
            if (f.exists()) return f
        }
        return null
    }

    // ---- Mappen beheren -----------------------------------------------------

    suspend fun createFolder(
        credentials: MailAppCredentials,
        folderName: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The name is trimmed first; an empty name or INBOX in any case is rejected before any
            // connection is made, and each require failure becomes a failed Result carrying its
            // message.
            val trimmed = folderName.trim()
            require(trimmed.isNotEmpty()) { "Mapnaam mag niet leeg zijn." }
            require(!trimmed.equals("INBOX", ignoreCase = true)) {
                "Deze mapnaam is gereserveerd."
            }
            val store = openStore(credentials)
            try {
                val folder = store.getFolder(trimmed)
                require(!folder.exists()) { "Er bestaat al een map met deze naam." }
                // For a nested name a missing parent is created able to hold both messages and
                // folders so the child can live under it; the identity check skips a parent that
                // is the folder itself.
                val parent = folder.parent
                if (parent != null && parent !== folder && !parent.exists()) {
                    require(parent.create(Folder.HOLDS_MESSAGES or Folder.HOLDS_FOLDERS)) {
                        "Bovenliggende map kon niet worden aangemaakt."
                    }
                }
                // create returns false rather than throwing on some failures, so require turns
                // that into a failure.
                require(folder.create(Folder.HOLDS_MESSAGES)) { "Map kon niet worden aangemaakt." }
            } finally {
                store.close()
            }
        }
    }

    /**
     * Protected names are rejected before connecting; a folder that does not exist counts as
     * success.
     */
    suspend fun deleteFolder(
        credentials: MailAppCredentials,
        fullName: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            require(!isProtectedFolder(fullName)) { "Standaard mappen kunnen niet worden verwijderd." }
            val store = openStore(credentials)
            try {
                val folder = store.getFolder(fullName)
                if (!folder.exists()) return@runCatching
                if (folder.isOpen) runCatching { folder.close(false) }
                // Deleting with recurse set removes subfolders as well; a false return becomes a
                // failure.
                require(folder.delete(true)) { "Map kon niet worden verwijderd (bijv. systeemmap)." }
            } finally {
                store.close()
            }
        }
    }

    /**
     * Compares the whole uppercased name only, so INBOX.Trash is not protected even though
     * isTrashFolder would match it.
     */
    fun isProtectedFolder(fullName: String): Boolean {
        val n = fullName.uppercase(Locale.ROOT)
        return n == "INBOX" ||
            n == "SPAM" || n == "SENT" || n == "DRAFTS" || n == "TRASH" || n == "JUNK" ||
            n == "SENT ITEMS" || n == "SENT MESSAGES" || n == "DELETED ITEMS" || n == "DELETED"
    }

    /**
     * Shared open-run-close sequence for message actions: a missing folder or one without UID
     * support fails the Result, the block runs with the folder open in mode, and the folder closes
     * before the store, expunging only when expungeOnClose is set.
     */
    suspend fun <T> withImap(
        credentials: MailAppCredentials,
        folderName: String,
        mode: Int,
        expungeOnClose: Boolean = false,
        block: suspend (Folder, Store, UIDFolder) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val store = openStore(credentials)
            try {
                val folder = store.getFolder(folderName).apply {
                    if (!exists()) error("Map $folderName bestaat niet")
                    open(mode)
                }
                val uidFolder = folder as? UIDFolder ?: error("IMAP ondersteunt geen UID-modus")
                try {
                    block(folder, store, uidFolder)
                } finally {
                    folder.close(expungeOnClose)
                }
            } finally {
                store.close()
            }
        }
    }

    /**
     * Any exception while reading the message yields null, so callers silently drop that message
     * from their lists.
     */
    fun messageToSummary(msg: Message, uidFolder: UIDFolder): MailMessageSummary? = try {
        val uid = uidFolder.getUID(msg)
        val fromAddr = (msg.from?.firstOrNull() as? InternetAddress)
        val from = if (fromAddr != null) {
            // Joins the display name and the address with a space, giving only the address when
            // there is no display name.
            listOfNotNull(fromAddr.personal, fromAddr.address)
                .joinToString(" ")
                .trim()
        } else {
            msg.from?.firstOrNull()?.toString().orEmpty()
        }
        // Multipart messages are parsed in full here just to learn whether they carry attachments.
        val hasAtt = msg.isMimeType("multipart/*") &&
            MailBodyParser.parse(msg).attachments.isNotEmpty()

        // When TO is empty or blank, the CC recipients are shown instead.
        val toField = formatAddresses(msg.getRecipients(Message.RecipientType.TO)).ifBlank {
            formatAddresses(msg.getRecipients(Message.RecipientType.CC))
        }
        // The subject is decoded with MimeUtility.decodeText and replaced by a placeholder when
        // blank; the date uses the sent date, then the received date, then 0.
        MailMessageSummary(
            uid = uid,
            subject = msg.subject?.let(MimeUtility::decodeText)?.takeIf { it.isNotBlank() }
                ?: "(geen onderwerp)",
            from = from.ifBlank { "—" },
            to = toField.ifBlank { "—" },
            dateMillis = (msg.sentDate ?: msg.receivedDate)?.time ?: 0L,
            seen = msg.isSet(Flags.Flag.SEEN),
            hasAttachments = hasAtt,
            flagged = msg.isSet(Flags.Flag.FLAGGED),
        )
    } catch (e: Exception) {
        null
    }

    /**
     * Null or empty input gives an empty string; each address is formatted like the sender and
     * joined with a comma and a space.
     */
    fun formatAddresses(addresses: Array<Address>?): String {
        if (addresses.isNullOrEmpty()) return ""
        return addresses.joinToString(", ") { addr ->
            if (addr is InternetAddress) {
                listOfNotNull(addr.personal, addr.address).joinToString(" ").trim()
            } else {
                addr.toString()
            }
        }
    }

    /**
     * Matches the whole uppercased name to Dutch labels, with JUNK and SPAM both shown as Spam;
     * other names only get their first character title-cased, so archive becomes Archive and
     * INBOX.Sent stays unchanged.
     */
    private fun prettifyFolderName(name: String): String = when (name.uppercase(Locale.ROOT)) {
        "INBOX" -> "Inbox"
        "SENT", "SENT ITEMS", "SENT MESSAGES" -> "Verzonden"
        "DRAFTS" -> "Concepten"
        "TRASH", "DELETED", "DELETED ITEMS" -> "Prullenbak"
        "JUNK", "SPAM" -> "Spam"
        else -> name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    /**
     * Sort order is Inbox 0, Drafts 1, Sent 2, Junk 3, Trash 4, and 10 for every other name,
     * including nested aliases.
     */
    private fun folderSortKey(fullName: String): Int = when (fullName.uppercase(Locale.ROOT)) {
        "INBOX" -> 0
        "DRAFTS" -> 1
        "SENT", "SENT ITEMS", "SENT MESSAGES" -> 2
        "JUNK", "SPAM" -> 3
        "TRASH", "DELETED", "DELETED ITEMS" -> 4
        else -> 10
    }
}
