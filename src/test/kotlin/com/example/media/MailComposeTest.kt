/*
 * Drives MailComposeActivity through Robolectric against live mail servers and checks the outcome
 * on the server through TestMailbox. The first test opens the compose screen from MailActivity's
 * floating button, fills recipients, subject and body, and attaches a cache file by answering the
 * ACTION_GET_CONTENT request. It then sends and reads the delivered message and the Sent folder
 * back. The second test checks the local empty-recipient refusal, then a server refusal caused by
 * stored credentials with a wrong SMTP password. Each test tags its subjects with TestMailbox.tag
 * and deletes the tagged mail in a finally block.
 */
package com.example.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.time.Duration
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** MailComposeActivity, sending over the real submission server. */
@RunWith(RobolectricTestRunner::class)
class MailComposeTest {
    /**
     * A getter, so the application is looked up again on each use rather than captured when the
     * test instance is built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Lets any form field be read and set as a TextView, whatever concrete widget the layout uses.
     */
    private fun MailComposeActivity.field(id: Int): TextView = findViewById(id)

    /**
     * Idles the main looper first so pending main-thread work, such as the toolbar menu being set
     * up, is done before the item is triggered.
     */
    private fun MailComposeActivity.menuAction(id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        // The action goes through the toolbar's own menu, the path a tap on the toolbar item
        // takes.
        findViewById<MaterialToolbar>(R.id.mail_compose_toolbar).menu.performIdentifierAction(id, 0)
    }

    @Test
    fun sentMailArrivesWithCcSignatureAndAttachmentAndACopySitsInSent() {
        // The tag makes every address, subject and file name unique to this run, so lookups and
        // cleanup touch only this test's mail.
        val tag = TestMailbox.tag("Verstuur")
        TestEnv.login()
        MailPreferencesStore.setSignature(context, "Groet, $tag")
        val inbox = Robolectric.buildActivity(MailActivity::class.java).setup().get()
        // The drawer address filling in is taken as the sign that the inbox has its account loaded
        // before the button is pressed.
        TestEnv.waitUntil(30_000) { inbox.findViewById<TextView>(R.id.mail_drawer_address).text.isNotEmpty() }
        inbox.findViewById<View>(R.id.mail_fab).performClick()
        // Robolectric does not start the next activity itself, so the intent the button fired is
        // captured and used to build the compose screen.
        val composeIntent = shadowOf(inbox).nextStartedActivity
        val compose = Robolectric.buildActivity(MailComposeActivity::class.java, composeIntent).setup().get()
        assertEquals(compose.getString(R.string.mail_compose), compose.findViewById<MaterialToolbar>(R.id.mail_compose_toolbar).title)
        try {
            compose.field(R.id.mail_compose_to).text = "aan-$tag@example.org"
            // The CC field is filled only after the toggle has been clicked.
            compose.findViewById<View>(R.id.mail_compose_toggle_cc_bcc).performClick()
            compose.field(R.id.mail_compose_cc).text = "kopie-$tag@example.org"
            compose.field(R.id.mail_compose_subject).text = "$tag onderwerp"
            compose.field(R.id.mail_compose_body).text = "Beste ontvanger,\nde tekst."

            val file = File(context.cacheDir, "notities-$tag.txt").apply { writeText("bijlage $tag") }
            compose.menuAction(R.id.action_mail_attach)
            // The attach action must have used startActivityForResult, or
            // nextStartedActivityForResult has nothing to return.
            val pick = shadowOf(compose).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Answers the picker with a file Uri, as a content picker would hand back the chosen
            // item.
            shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

            compose.menuAction(R.id.action_mail_send)
            // System back is ignored while the mail is being sent.
            compose.onBackPressedDispatcher.onBackPressed()
            assertFalse(compose.isFinishing)
            val overlay = compose.findViewById<TextView>(R.id.mail_compose_overlay_message)
            // The overlay message switching to mail_sent marks a finished send; the server round
            // trip may take up to 30 seconds.
            TestEnv.waitUntil(30_000) { overlay.text == compose.getString(R.string.mail_sent) }
            // Advances the main looper's clock by 1.2 seconds; the next two assertions expect the
            // screen to have finished with RESULT_OK by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
            assertTrue(compose.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)

            // The double-bang fails the test if no message with this subject arrives.
            val received = TestMailbox.awaitMessage("$tag onderwerp")!!
            assertEquals("aan-$tag@example.org", received.getRecipients(Message.RecipientType.TO).single().toString())
            assertEquals("kopie-$tag@example.org", received.getRecipients(Message.RecipientType.CC).single().toString())
            assertEquals("tester@portal.example", received.from.single().toString())
            val parts = received.content as Multipart
            // Part 0 is the text; CRLF is turned into LF because mail transport carries text with
            // CRLF line ends.
            assertEquals("Beste ontvanger,\nde tekst.\n\n-- \nGroet, $tag", (parts.getBodyPart(0).content as String).replace("\r\n", "\n"))
            val attachment = parts.getBodyPart(1)
            assertEquals(Part.ATTACHMENT, attachment.disposition)
            assertEquals("notities-$tag.txt", attachment.fileName)
            assertEquals("bijlage $tag", attachment.inputStream.readBytes().toString(Charsets.UTF_8))
            // Exactly one message with this subject must sit in Sent.
            assertEquals(1, TestMailbox.flags("$tag onderwerp", "Sent").size)
        } finally {
            // Cleans both folders, since the message lands in the inbox of the test account and in
            // Sent.
            TestMailbox.delete(tag, "INBOX", "Sent")
        }
    }

    @Test
    fun emptyRecipientIsRefusedAndAServerRefusalKeepsTheFormWithItsMessage() {
        val tag = TestMailbox.tag("Geweigerd")
        // Real credentials from the login session; getOrThrow fails the test if they cannot be
        // fetched.
        val creds = runBlocking { MailAppRepository.fetchCredentials(TestEnv.login()).getOrThrow() }
        // Only the SMTP password is spoiled, so the form loads normally and the failure comes from
        // the submission server.
        MailCredentialsStore.save(context, creds.copy(smtpPassword = "wrong"))
        // The subject is prefilled through EXTRA_SUBJECT while To is left empty for the first
        // send.
        val compose = Robolectric.buildActivity(
            MailComposeActivity::class.java,
            Intent(context, MailComposeActivity::class.java).putExtra(MailComposeActivity.EXTRA_SUBJECT, tag),
        ).setup().get()
        val overlay = compose.findViewById<View>(R.id.mail_compose_overlay)
        try {
            compose.menuAction(R.id.action_mail_send)
            assertEquals(compose.getString(R.string.mail_compose_to_required), ShadowToast.getTextOfLatestToast())
            // The overlay never shows: the empty recipient is refused before any sending starts.
            assertEquals(View.GONE, overlay.visibility)

            compose.field(R.id.mail_compose_to).text = "aan-$tag@example.org"
            compose.menuAction(R.id.action_mail_send)
            assertEquals(View.VISIBLE, overlay.visibility)
            // While sending, the To field is disabled.
            assertFalse(compose.field(R.id.mail_compose_to).isEnabled)
            // The overlay going away marks the end of the failed attempt.
            TestEnv.waitUntil(30_000) { overlay.visibility == View.GONE }
            // The submission server's own refusal (535 authentication failed) is shown.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("535"))
            assertTrue(compose.field(R.id.mail_compose_to).isEnabled)
            // The form keeps its input after the refusal.
            assertEquals(tag, compose.field(R.id.mail_compose_subject).text.toString())
            assertFalse(compose.isFinishing)
            // A refused send leaves nothing in Sent.
            assertTrue(TestMailbox.flags(tag, "Sent").isEmpty())
        } finally {
            TestMailbox.delete(tag, "INBOX", "Sent")
        }
    }
}
