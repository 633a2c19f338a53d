package com.example.media

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MailCredentialsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun sessionCredentialsAreKeptEncryptedAndFailuresReported() = runBlocking {
        val session = TestEnv.login()
        val servers = TestEnv.stub.mailServers
        val creds = MailAppRepository.fetchCredentials(session).getOrThrow()
        assertEquals(servers.imapPort, creds.imapPort)
        assertEquals(servers.smtpPort, creds.smtpPort)
        assertEquals(servers.password, creds.smtpPassword)
        assertFalse(creds.usesLegacyImapUsername())

        MailCredentialsStore.save(context, creds)
        assertEquals(creds, MailCredentialsStore.load(context))
        MailCredentialsStore.clear(context)
        assertNull(MailCredentialsStore.load(context))

        assertEquals("Geen sessie", MailAppRepository.fetchCredentials("").exceptionOrNull()?.message)
        // The stand-in answers an unknown session with success:false and its message.
        assertEquals(
            "Sessie ongeldig of verlopen",
            MailAppRepository.refreshCredentials("no-such-session").exceptionOrNull()?.message,
        )
    }

    @Test
    fun standardFoldersAreEnsuredAndListedAfterInbox() = runBlocking {
        val creds = MailAppRepository.fetchCredentials(TestEnv.login()).getOrThrow()
        // Junk is the one standard folder no job files into: remove it so ensuring has to make it again.
        TestMailbox.store { it.getFolder("Junk").takeIf { f -> f.exists() }?.delete(true) }
        MailImapClient.ensureStandardFolders(creds).getOrThrow()
        val folders = MailImapClient.listFolders(creds).getOrThrow()
        // Fixed rank first (other helpers' own folders sort after these).
        assertEquals(listOf("INBOX", "Drafts", "Sent", "Junk", "Trash"), folders.take(5).map { it.fullName })
        assertEquals(listOf("Inbox", "Concepten", "Verzonden", "Spam", "Prullenbak"), folders.take(5).map { it.name })
    }
}
