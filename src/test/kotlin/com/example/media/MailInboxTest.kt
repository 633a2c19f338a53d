/*
 * Exercises MailActivity's message list, the message detail screen and the folder drawer against a
 * real IMAP server, with TestMailbox seeding and inspecting messages directly. Tests append tagged
 * messages, open the inbox through Robolectric, wait until the RecyclerView's MailInboxAdapter
 * holds them, then act through rows, swipes, menus and dialogs. Row helpers force a fixed measure
 * and layout so view holders exist to inspect and click. Results are checked on both sides: in the
 * adapter's current list and in server flags read through TestMailbox. Every test removes its
 * tagged messages in a finally block.
 */
package com.example.media

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.time.Duration
import java.util.Date
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MailActivity as the hub opens it, against the real IMAP server. */
@RunWith(RobolectricTestRunner::class)
class MailInboxTest {
    /**
     * Looked up on each access rather than stored.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Logs in before the activity is built; setup() then creates, starts and resumes it.
     */
    private fun openInbox(): MailActivity {
        TestEnv.login()
        return Robolectric.buildActivity(MailActivity::class.java).setup().get()
    }

    /**
     * The inbox RecyclerView, used by every test to read and drive the list.
     */
    private fun MailActivity.list(): RecyclerView = findViewById(R.id.mail_inbox_list)

    /**
     * The adapter's current list is what it was last given, not just the rows laid out; the cast
     * fails if the list uses another adapter.
     */
    private fun RecyclerView.messages(): List<MailMessageSummary> = (adapter as MailInboxAdapter).currentList

    /** Subjects the list shows that carry [tag], top to bottom. */
    private fun RecyclerView.ours(tag: String): List<String> = messages().map { it.subject }.filter { it.contains(tag) }

    /** The laid-out row showing [subject]. */
    private fun RecyclerView.row(subject: String): RecyclerView.ViewHolder {
        // The first match is used, so the test subjects must be unique; the tag makes them so.
        val index = messages().indexOfFirst { it.subject == subject }
        assertTrue("$subject listed", index >= 0)
        // Robolectric does not lay views out by itself; scrolling and an explicit 1080×1920
        // measure and layout make the row's view holder exist.
        scrollToPosition(index)
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        // Null here would mean the row still was not laid out, which fails the test at once.
        val holder = findViewHolderForAdapterPosition(index)!!
        // Guards against a holder bound to another message at that position.
        assertEquals(subject, holder.itemView.findViewById<TextView>(R.id.mail_item_subject).text.toString())
        return holder
    }

    /**
     * Advances the main looper's clock, running every task due within the given milliseconds.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun inboxListsFlaggedFirstThenNewestAndSearchFindsBySubject() {
        val tag = TestMailbox.tag("Lijst")
        val now = System.currentTimeMillis()
        // Sent dates are one hour before, one hour after and equal to now; only the oldest is
        // flagged.
        TestMailbox.append("$tag oud", sent = Date(now - 3_600_000), flagged = true)
        TestMailbox.append("$tag nieuw", sent = Date(now + 3_600_000))
        TestMailbox.append("$tag midden", sent = Date(now))
        try {
            val activity = openInbox()
            val list = activity.list()
            TestEnv.waitUntil(30_000) { list.ours(tag).size == 3 }
            // Flagged first whatever its date, then newest first: oud (flagged, −1 h), nieuw (+1
            // h), midden (now).
            assertEquals(listOf("$tag oud", "$tag nieuw", "$tag midden"), list.ours(tag))
            assertEquals(View.VISIBLE, list.row("$tag oud").itemView.findViewById<View>(R.id.mail_item_flag).visibility)
            // Appended messages carry no SEEN flag, so the unread marker shows.
            assertEquals(View.VISIBLE, list.row("$tag nieuw").itemView.findViewById<View>(R.id.mail_item_unread).visibility)

            val toolbar = activity.findViewById<MaterialToolbar>(R.id.mail_toolbar)
            val search = toolbar.menu.findItem(R.id.action_mail_search).actionView as SearchView
            // Submitting the query narrows the list to the one matching subject; the wait uses
            // TestEnv.waitUntil's default timeout.
            search.setQuery("$tag midden", true)
            TestEnv.waitUntil { list.messages().map { it.subject } == listOf("$tag midden") }
        } finally {
            TestMailbox.delete(tag)
        }
    }

    @Test
    fun swipeDeletesAfterUndoDelayUndoKeepsAndSwipeLeftFlags() {
        val tag = TestMailbox.tag("Veeg")
        listOf("blijft", "weg", "vlag").forEach { TestMailbox.append("$tag $it") }
        try {
            TestEnv.login()
            val controller = Robolectric.buildActivity(MailActivity::class.java).setup()
            val activity = controller.get()
            val list = activity.list()
            TestEnv.waitUntil(30_000) { list.ours(tag).size == 3 }
            // ItemTouchHelper attaches itself as an item decoration; single() asserts there is
            // exactly one.
            val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
            // Reflection reads ItemTouchHelper's private callback so onSwiped can be called
            // directly instead of simulating a touch drag.
            val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback

            // A right swipe removes the row from the list before anything reaches the server.
            swipe.onSwiped(list.row("$tag blijft"), ItemTouchHelper.RIGHT)
            TestEnv.waitUntil { !list.ours(tag).contains("$tag blijft") }
            // Clicking the snackbar action brings the row back.
            activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
            TestEnv.waitUntil { list.ours(tag).contains("$tag blijft") }

            swipe.onSwiped(list.row("$tag weg"), ItemTouchHelper.RIGHT)
            // After 2 seconds of looper time the message must still be on the server: the delete
            // waits out the undo period.
            idleFor(2_000)
            assertEquals(1, TestMailbox.flags("$tag weg").size)
            // One more second passes, and then the delete must reach the server.
            idleFor(1_000)
            TestEnv.waitUntil { TestMailbox.flags("$tag weg").isEmpty() }
            // The message whose delete was undone is still there.
            assertEquals(1, TestMailbox.flags("$tag blijft").size)

            // A left swipe flags instead of deleting.
            swipe.onSwiped(list.row("$tag vlag"), ItemTouchHelper.LEFT)
            TestEnv.waitUntil { list.messages().first { it.subject == "$tag vlag" }.flagged }
            assertTrue(TestMailbox.flags("$tag vlag").single().contains(Flags.Flag.FLAGGED))

            // a delete still waiting out its undo is sent when the screen closes
            swipe.onSwiped(list.row("$tag blijft"), ItemTouchHelper.RIGHT)
            // Closing the screen while an undo is pending must still send the delete, which the
            // next line checks.
            controller.pause().stop().destroy()
            TestEnv.waitUntil { TestMailbox.flags("$tag blijft").isEmpty() }
        } finally {
            TestMailbox.delete(tag)
        }
    }

    @Test
    fun multiSelectFlagsEverySelectedMessageOnTheServer() {
        val tag = TestMailbox.tag("Selectie")
        listOf("een", "twee", "drie").forEach { TestMailbox.append("$tag $it") }
        try {
            val activity = openInbox()
            val list = activity.list()
            TestEnv.waitUntil(30_000) { list.ours(tag).size == 3 }
            // A long click starts selection with "een", and a plain click then adds "twee" rather
            // than opening it.
            list.row("$tag een").itemView.performLongClick()
            list.row("$tag twee").itemView.performClick()
            // Idles the main looper so the selection toolbar and its action views exist before the
            // lookup below.
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<View>(R.id.action_mail_flag_selected).performClick()
            TestEnv.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.mail_flagged_toast) }
            val flagged = listOf("een", "twee", "drie").map { TestMailbox.flags("$tag $it").single().contains(Flags.Flag.FLAGGED) }
            // Only the two selected messages are flagged on the server.
            assertEquals(listOf(true, true, false), flagged)
            // The flagged pair now sorts above drie.
            assertEquals(listOf("$tag twee", "$tag een", "$tag drie"), list.ours(tag))
        } finally {
            TestMailbox.delete(tag)
        }
    }

    @Test
    fun openingAMessageMarksItSeenShowsItsBodyAndOffersReply() {
        val tag = TestMailbox.tag("Lezen")
        TestMailbox.append("$tag tekst", body = "Hallo, dit is de tekst van $tag.")
        val html = MimeMultipart("alternative").apply {
            addBodyPart(MimeBodyPart().apply { setText("platte versie") })
            addBodyPart(MimeBodyPart().apply { setContent("<p>Opgemaakt $tag</p><script>alert(1)</script>", "text/html; charset=utf-8") })
        }
        TestMailbox.append("$tag html", content = html)
        try {
            val activity = openInbox()
            val list = activity.list()
            TestEnv.waitUntil(30_000) { list.ours(tag).size == 2 }
            list.row("$tag tekst").itemView.performClick()
            // The row click starts the detail activity; Robolectric records the intent, which is
            // then built into a detail activity.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(MailMessageDetailActivity::class.java.name, intent.component?.className)
            val detail = Robolectric.buildActivity(MailMessageDetailActivity::class.java, intent).setup().get()
            val body = detail.findViewById<TextView>(R.id.mail_message_body)
            // The body loads asynchronously, so the test waits for its text.
            TestEnv.waitUntil { body.text.contains("dit is de tekst van $tag") }
            assertEquals("$tag tekst", detail.findViewById<TextView>(R.id.mail_message_subject).text.toString())
            assertTrue(detail.findViewById<TextView>(R.id.mail_message_meta).text.contains("sender@example.org"))
            // Opening the message set SEEN on the server.
            assertTrue(TestMailbox.flags("$tag tekst").single().contains(Flags.Flag.SEEN))

            // The detail's OK result reloads the list, which now shows the message read.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
            TestEnv.waitUntil { list.messages().first { it.subject == "$tag tekst" }.seen }

            // Reply starts compose with the sender as To and "Re: " before the subject.
            shadowOf(detail).clickMenuItem(R.id.action_mail_reply)
            val reply = shadowOf(detail).nextStartedActivity
            assertEquals("sender@example.org", reply.getStringExtra(MailComposeActivity.EXTRA_TO))
            assertEquals("Re: $tag tekst", reply.getStringExtra(MailComposeActivity.EXTRA_SUBJECT))
            // Mark unread finishes the detail with RESULT_OK and removes SEEN on the server.
            shadowOf(detail).clickMenuItem(R.id.action_mail_mark_unread)
            TestEnv.waitUntil { detail.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
            assertFalse(TestMailbox.flags("$tag tekst").single().contains(Flags.Flag.SEEN))

            list.row("$tag html").itemView.performClick()
            val htmlDetail = Robolectric.buildActivity(MailMessageDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val web = htmlDetail.findViewById<WebView>(R.id.mail_message_web)
            TestEnv.waitUntil { web.visibility == View.VISIBLE }
            // The shadow records the markup last handed to loadDataWithBaseURL, which is what the
            // page would render.
            val shown = shadowOf(web).lastLoadDataWithBaseURL.data
            assertTrue(shown.contains("<p>Opgemaakt $tag</p>") && !shown.contains("<script"))
            assertEquals(View.GONE, htmlDetail.findViewById<View>(R.id.mail_message_body).visibility)
            // Delete asks for confirmation in an AlertDialog; the positive button confirms it.
            shadowOf(htmlDetail).clickMenuItem(R.id.action_mail_delete)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestEnv.waitUntil { htmlDetail.isFinishing }
            // No message with this subject is left on the server.
            assertTrue(TestMailbox.flags("$tag html").isEmpty())
        } finally {
            TestMailbox.delete(tag)
        }
    }

    @Test
    fun folderChosenInTheDrawerListsItsOwnMessages() {
        val tag = TestMailbox.tag("map")
        val folderName = "Map-$tag"
        // The folder is created on the server before the inbox opens, so the drawer must list it
        // on first load.
        TestMailbox.store { it.getFolder(folderName).create(Folder.HOLDS_MESSAGES) }
        TestMailbox.append("$tag in map", folderName = folderName)
        TestMailbox.append("$tag in inbox")
        try {
            val activity = openInbox()
            val list = activity.list()
            // The inbox shows only its own message, not the one filed in the new folder.
            TestEnv.waitUntil(30_000) { list.ours(tag) == listOf("$tag in inbox") }
            val drawer = activity.findViewById<RecyclerView>(R.id.mail_drawer_folders)
            // Zero means unspecified measure specs; the layout then gives the drawer room to
            // create its rows.
            drawer.measure(0, 0)
            drawer.layout(0, 0, 600, 1920)
            // single() fails if the folder is missing or listed twice.
            val row = (0 until drawer.childCount).map { drawer.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.mail_folder_name).text == folderName }
            row.performClick()
            TestEnv.waitUntil { list.messages().map { it.subject } == listOf("$tag in map") }
            // The toolbar title switches to the chosen folder's name.
            assertEquals(folderName, activity.findViewById<MaterialToolbar>(R.id.mail_toolbar).title)
        } finally {
            TestMailbox.delete(tag)
            // The folder is removed after its messages.
            TestMailbox.store { it.getFolder(folderName).delete(true) }
        }
    }

    @Test
    fun imapAuthFailureRefreshesCredentialsOnce() {
        val tag = TestMailbox.tag("Auth")
        TestMailbox.append("$tag bericht")
        val stub = TestEnv.stub
        // The stub's server settings are kept so they can be restored between the two runs and in
        // finally.
        val servers = stub.mailServers
        val good = runBlocking { MailAppRepository.fetchCredentials(TestEnv.login()).getOrThrow() }
        try {
            // The refreshed credentials fail too: one refresh, then the error is shown.
            MailCredentialsStore.save(context, good.copy(imapPassword = "stale"))
            // The stub now hands out a wrong password, so the refreshed credentials fail too.
            stub.mailServers = servers.copy(password = "still-wrong")
            var before = stub.mailRefreshes.get()
            var activity = openInbox()
            val error = activity.findViewById<TextView>(R.id.mail_error)
            TestEnv.waitUntil(60_000) { error.visibility == View.VISIBLE && error.text.contains("authentication", ignoreCase = true) }
            // Exactly one refresh happened: the failure after it is shown, not retried.
            assertEquals(before + 1, stub.mailRefreshes.get())
            // The stub hands out working settings again for the second run.
            stub.mailServers = servers

            MailCredentialsStore.save(context, good.copy(imapPassword = "stale"))
            before = stub.mailRefreshes.get()
            // Same stale start, but this time the single refresh yields credentials that work.
            activity = openInbox()
            TestEnv.waitUntil(60_000) { activity.list().ours(tag).isNotEmpty() }
            assertEquals(before + 1, stub.mailRefreshes.get())
            // The refreshed password replaced the stale one in the store.
            assertEquals(good.imapPassword, MailCredentialsStore.load(context)?.imapPassword)
        } finally {
            // Restored in finally so a failed assertion does not leave the stub broken for other
            // tests.
            stub.mailServers = servers
            TestMailbox.delete(tag)
        }
    }
}
