package com.example.media

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailCredentialsTest {
    @Test
    fun credentialsFetchFailuresAreReportedAndStandardFoldersListed() = runBlocking {
        val creds = MailAppRepository.fetchCredentials(TestEnv.login()).getOrThrow()
        assertEquals("Geen sessie", MailAppRepository.fetchCredentials("").exceptionOrNull()?.message)
        // An unknown session gets success:false from the server.
        assertTrue(MailAppRepository.fetchCredentials("no-such-session").isFailure)

        // Junk is the one standard folder no job files into: remove it so ensuring has to make it again.
        TestMailbox.store { it.getFolder("Junk").takeIf { f -> f.exists() }?.delete(true) }
        MailImapClient.ensureStandardFolders(creds).getOrThrow()
        val folders = MailImapClient.listFolders(creds).getOrThrow()
        // Fixed rank first (other helpers' own folders sort after these).
        assertEquals(listOf("INBOX", "Drafts", "Sent", "Junk", "Trash"), folders.take(5).map { it.fullName })
        assertEquals(listOf("Inbox", "Concepten", "Verzonden", "Spam", "Prullenbak"), folders.take(5).map { it.name })
    }
}
