package com.example.media

import java.util.Date
import java.util.Properties
import java.util.UUID
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Session
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.SubjectTerm

/** The test user's mailbox on the real IMAP server (Dovecot), reached directly with javax.mail. */
object TestMailbox {
    private val session: Session = Session.getInstance(Properties())

    /** A subject tag unique to this run, so tests never see another run's or helper's messages. */
    fun tag(name: String): String = "$name-${UUID.randomUUID().toString().take(8)}"

    fun <T> store(block: (Store) -> T): T {
        val servers = TestEnv.stub.mailServers
        val store: Store = session.getStore("imaps")
        store.connect(servers.host, servers.imapPort, servers.login, servers.password)
        try {
            return block(store)
        } finally {
            store.close()
        }
    }

    fun <T> folder(name: String, mode: Int = Folder.READ_WRITE, block: (Folder) -> T): T = store { store ->
        val folder = store.getFolder(name)
        folder.open(mode)
        try {
            block(folder)
        } finally {
            folder.close(mode == Folder.READ_WRITE)
        }
    }

    /** Appends a plain message to [folderName]; returns its UID. */
    fun append(
        subject: String,
        body: String = "Body of $subject",
        sent: Date = Date(),
        flagged: Boolean = false,
        from: String = "Mail Sender <sender@example.org>",
        content: Multipart? = null,
        folderName: String = "INBOX",
    ): Long {
        val msg = MimeMessage(session).apply {
            setFrom(InternetAddress(from))
            setRecipient(Message.RecipientType.TO, InternetAddress("tester@portal.example"))
            setSubject(subject)
            sentDate = sent
            if (content != null) setContent(content) else setText(body)
            if (flagged) setFlag(Flags.Flag.FLAGGED, true)
        }
        return folder(folderName) { f ->
            f.appendMessages(arrayOf(msg))
            find(f, subject).map { (f as UIDFolder).getUID(it) }.single()
        }
    }

    fun find(folder: Folder, subjectPart: String): List<Message> =
        folder.search(SubjectTerm(subjectPart)).toList()

    /** Flags of the messages in [folderName] whose subject contains [subjectPart]. */
    fun flags(subjectPart: String, folderName: String = "INBOX"): List<Flags> =
        folder(folderName, Folder.READ_ONLY) { f -> find(f, subjectPart).map { it.flags } }

    /** Waits (up to [timeoutMs]) for asynchronous delivery of a message whose subject contains [subjectPart]. */
    fun awaitMessage(subjectPart: String, folderName: String = "INBOX", timeoutMs: Long = 30_000): Message? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val raw = folder(folderName, Folder.READ_ONLY) { f ->
                find(f, subjectPart).firstOrNull()?.let { m -> java.io.ByteArrayOutputStream().also { m.writeTo(it) }.toByteArray() }
            }
            if (raw != null) return MimeMessage(session, raw.inputStream())
            Thread.sleep(200)
        }
        return null
    }

    /** Removes every message whose subject contains [subjectPart] from the given folders. */
    fun delete(subjectPart: String, vararg folders: String = arrayOf("INBOX")) {
        folders.forEach { name ->
            folder(name) { f -> find(f, subjectPart).forEach { it.setFlag(Flags.Flag.DELETED, true) } }
        }
    }
}
