/*
 * Drives MailSettingsActivity, opened from MailActivity's settings menu, and checks what it writes
 * on the server by speaking ManageSieve directly over TLS and reading IMAP through TestMailbox.
 * Tests edit signature, forwarding, trusted and blocked senders and sort rules through the
 * screen's buttons and dialogs, save, then inspect the resulting Sieve script text and the active
 * flag from LISTSCRIPTS. A snapshot of the scripts taken when the test instance is created
 * separates the app's script from any already on the server. cleanUp removes only the new scripts,
 * the test folder and the tagged messages. One test also sends real mail over SMTP to watch the
 * script's filtering act.
 */
package com.example.media

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.media.TestEnv.SERVER_WAIT
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/** MailSettingsActivity against Dovecot's ManageSieve and IMAP, opened from MailActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class MailSettingsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own token for addresses,
     * the folder name, subjects and cleanup.
     */
    private val tok = UUID.randomUUID().toString().take(8)
    private val env = System.getenv()
    /**
     * The screens offer this folder with a capital M, as the labels "M2box-$tok" in the tests
     * show.
     */
    private val folderName = "m2box-$tok"

    /**
     * The last settings screen opened, so cleanUp can wait for a save it started.
     */
    private var settings: MailSettingsActivity? = null
    /** The scripts on the server before the test; the app's script is the one it adds. */
    private val scriptsBefore = scripts()

    @After
    fun cleanUp() {
        // A save still running after a failure must not write the script after the cleanup.
        settings?.let { a -> runCatching { TestEnv.waitUntil(SERVER_WAIT) { a.findViewById<View>(R.id.mail_settings_progress).visibility == View.GONE } } }
        // No script of ours stays on the server, whatever the test did (another party's active script is left alone).
        scripts().filterKeys { it !in scriptsBefore }.forEach { (name, active) ->
            if (active) sieve("SETACTIVE \"\"")
            sieve("DELETESCRIPT \"$name\"")
        }
        // Deleted only if it exists, since most tests never create it.
        TestMailbox.store { it.getFolder(folderName).takeIf { f -> f.exists() }?.delete(true) }
        // Removes tagged messages, such as the one filed by the sorting test.
        TestMailbox.delete(tok)
    }

    @Test
    fun saveWritesOneActiveScriptReopenListsRulesAndClearingRemovesIt() {
        val settings = openSettings()
        settings.findViewById<EditText>(R.id.mail_settings_signature).setText("Groet $tok")
        settings.findViewById<View>(R.id.mail_settings_forward_enabled).performClick()
        settings.findViewById<EditText>(R.id.mail_settings_forward_address).setText("fwd-$tok@example.org")
        // Mixed case on purpose: the script check below expects the address in lower case.
        addSender(settings, R.id.mail_settings_add_trusted, "Trusted-$tok@example.org")
        addSender(settings, R.id.mail_settings_add_blocked, "blocked-$tok@example.org")
        // The screen offers display names; the script is expected to file into Junk and Trash.
        addRule(settings, "sortA-$tok", "Spam")
        addRule(settings, "sortB-$tok", "Prullenbak")
        save(settings, R.string.mail_settings_saved)

        // Exactly one script is new after saving, and it must be the active one.
        val (name, active) = scripts().filterKeys { it !in scriptsBefore }.entries.single()
        assertTrue(active)
        val script = sieve("GETSCRIPT \"$name\"")
        // Each fragment is checked with the whole script as the failure message, so a mismatch
        // shows what was written.
        listOf("redirect :copy \"fwd-$tok@example.org\"", "\"trusted-$tok@example.org\" {\n  stop;",
            "\"blocked-$tok@example.org\" {\n  discard;", "\"sortA-$tok\" {\n  fileinto \"Junk\";",
            "\"sortB-$tok\" {\n  fileinto \"Trash\";").forEach { assertTrue(script, script.contains(it)) }

        // Reopening shows what was saved, the sort rules read back from the server.
        val again = openSettings()
        val rules = again.findViewById<RecyclerView>(R.id.mail_settings_rules_list)
        // The rules are read back from the server asynchronously, so the test waits for both.
        TestEnv.waitUntil(SERVER_WAIT, "rules listed") { rules.adapter!!.itemCount == 2 }
        assertEquals(listOf("Van \"sortA-$tok\" → Junk", "Van \"sortB-$tok\" → Trash"), rowTexts(rules, R.id.mail_rule_summary))
        assertEquals("Groet $tok", again.findViewById<EditText>(R.id.mail_settings_signature).text.toString())
        assertEquals(listOf("blocked-$tok@example.org"), rowTexts(again.findViewById(R.id.mail_settings_blocked_list), R.id.mail_sender_value))

        // Clearing everything removes the script.
        clickRow(again.findViewById(R.id.mail_settings_trusted_list), 0, R.id.mail_sender_delete)
        clickRow(again.findViewById(R.id.mail_settings_blocked_list), 0, R.id.mail_sender_delete)
        // Each rule delete is confirmed in a dialog and awaited on the server; left counts the
        // rules remaining, 1 then 0.
        for (left in 1 downTo 0) {
            clickRow(rules, 0, R.id.mail_rule_delete)
            positive()
            TestEnv.waitUntil(SERVER_WAIT, "rule removed") { rules.adapter!!.itemCount == left }
        }
        // This click turns forwarding off again, leaving nothing to write.
        again.findViewById<View>(R.id.mail_settings_forward_enabled).performClick()
        save(again, R.string.mail_settings_saved)
        // Saving with nothing set removes the app's script, leaving only the names from the
        // snapshot.
        assertEquals(scriptsBefore.keys, scripts().keys)
    }

    @Test
    fun blockedSenderIsDiscardedAndSortRuleFilesIntoCreatedFolderThenFolderIsDeleted() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.mail_settings_create_folder).performClick()
        dialogField<EditText>().setText(folderName)
        positive()
        // The toast confirms the folder was created on the server.
        TestEnv.waitUntil(SERVER_WAIT, "folder created") { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.mail_settings_folder_created) }
        TestMailbox.store { assertTrue(it.getFolder(folderName).exists()) }
        // The rule matches both senders; the block comes first and wins for its sender.
        addSender(settings, R.id.mail_settings_add_blocked, "blocked-$tok@example.org")
        // Retried until the rule dialog offers the new folder; addRule throws while the label is
        // missing, and runCatching turns that into false. The sender text is the bare token, which
        // matches both senders below.
        TestEnv.waitUntil(SERVER_WAIT, "folders reloaded") { runCatching { addRule(settings, tok, "M2box-$tok") }.isSuccess }
        save(settings, R.string.mail_settings_saved)

        // The blocked message is sent first; once the sorted one sent after it has landed, the blocked one would have too.
        send("blocked-$tok@example.org", "blocked $tok")
        send("sort-$tok@example.org", "sorted $tok")
        TestEnv.waitUntil(SERVER_WAIT, "sorted message filed") { "sorted $tok" in subjects(folderName) }
        // Only the sorted message is filed, and the blocked one appears in no folder.
        assertEquals(listOf("sorted $tok"), subjects(folderName))
        assertEquals(emptyList<String>(), subjects("INBOX"))

        // Delete it again through the picker, which never offers a protected folder.
        settings.findViewById<View>(R.id.mail_settings_delete_folder).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker's labels, used both to check what is offered and to find the row to click.
        val labels = (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() }
        assertTrue(labels.toString(), "M2box-$tok" in labels)
        // Protected folders must not be offered under any of their display names.
        listOf("Inbox", "Verzonden", "Concepten", "Prullenbak", "Spam").forEach { assertFalse(labels.toString(), it in labels) }
        // Selects the test folder; the positive button then deletes it.
        shadowOf(picker.listView).performItemClick(labels.indexOf("M2box-$tok"))
        positive()
        TestEnv.waitUntil(SERVER_WAIT, "folder deleted") { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.mail_settings_folder_deleted) }
        TestMailbox.store { assertFalse(it.getFolder(folderName).exists()) }
    }

    @Test
    fun rulesAddedByTheClientKeepSavedSettingsAndDiscardRules() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.mail_settings_forward_enabled).performClick()
        settings.findViewById<EditText>(R.id.mail_settings_forward_address).setText("fwd-$tok@example.org")
        addSender(settings, R.id.mail_settings_add_trusted, "trusted-$tok@example.org")
        addSender(settings, R.id.mail_settings_add_blocked, "blocked-$tok@example.org")
        save(settings, R.string.mail_settings_saved)
        // Credentials stored when the settings screen opened, reused for calls straight to the
        // client.
        val creds = MailCredentialsStore.load(settings)!!
        runBlocking {
            // Rules added through MailSieveClient itself, not the screen: one with no folder that
            // the script shows as a discard, one that files into Junk.
            MailSieveClient.addRule(creds, MailRule("drop-$tok", "drop-$tok@example.org", null, true)).getOrThrow()
            MailSieveClient.addRule(creds, MailRule("sort-$tok", "sort-$tok@example.org", "Junk", false)).getOrThrow()
        }
        // Still a single new script: the client's rules went into the one the screen saved.
        val name = scripts().filterKeys { it !in scriptsBefore }.keys.single()
        // Fragments that must all coexist: the saved forward, trusted and blocked entries, the
        // discard rule and the sort rule.
        val kept = listOf("redirect :copy \"fwd-$tok@example.org\"", "\"trusted-$tok@example.org\" {\n  stop;",
            "\"blocked-$tok@example.org\" {\n  discard;\n  stop;", "\"drop-$tok@example.org\" {\n  discard;\n}",
            "\"sort-$tok@example.org\" {\n  fileinto \"Junk\";")
        sieve("GETSCRIPT \"$name\"").let { script -> kept.forEach { assertTrue(script, script.contains(it)) } }

        // The screen lists the discard rule too, and saving keeps it.
        val again = openSettings()
        val rules = again.findViewById<RecyclerView>(R.id.mail_settings_rules_list)
        // The discard rule is listed with "verwijderen" in place of a folder.
        assertEquals(listOf("Van \"drop-$tok@example.org\" → verwijderen", "Van \"sort-$tok@example.org\" → Junk"), rowTexts(rules, R.id.mail_rule_summary))
        // Saving again must not drop the rules the screen did not create.
        save(again, R.string.mail_settings_saved)
        sieve("GETSCRIPT \"$name\"").let { script -> kept.forEach { assertTrue(script, script.contains(it)) } }
    }

    @Test
    fun failedRuleListingLeavesServerRulesAloneOnSave() {
        // Touches the stub before logging in, as openSettings does.
        TestEnv.stub
        val creds = runBlocking { MailAppRepository.fetchCredentials(TestEnv.login()).getOrThrow() }
        // A rule already on the server before the screen opens; it must survive a save whose rule
        // listing failed.
        runBlocking { MailSieveClient.addRule(creds, MailRule("keep-$tok", "keep-$tok@example.org", "Junk", false)).getOrThrow() }
        // The screen reaches Sieve through 127.0.0.2, which refuses the first connection (the listing) and passes on the rest.
        val context = RuntimeEnvironment.getApplication()
        // Only the host changes, so the screen's Sieve connections go through the gate below.
        MailCredentialsStore.save(context, creds.copy(imapHost = "127.0.0.2"))
        // use closes the gate on exit; the blocked accept then throws and the loop ends.
        ServerSocket(4190, 50, InetAddress.getByName("127.0.0.2")).use { gate ->
            thread(isDaemon = true) {
                var first = true
                while (true) {
                    val client = try { gate.accept() } catch (e: IOException) { break }
                    // The first connection, the rule listing, is closed at once so the listing
                    // fails.
                    if (first) { first = false; client.close(); continue }
                    // Later connections are relayed to the real server, one daemon thread per
                    // direction, and both sockets close when either stream ends.
                    val server = Socket("127.0.0.1", 4190)
                    listOf(client to server, server to client).forEach { (from, to) ->
                        thread(isDaemon = true) { runCatching { from.getInputStream().copyTo(to.getOutputStream()) }; from.close(); to.close() }
                    }
                }
            }
            // Built directly rather than through MailActivity; stored so cleanUp can wait for its
            // save.
            val settings = Robolectric.buildActivity(MailSettingsActivity::class.java).setup().get().also { this.settings = it }
            val progress = settings.findViewById<View>(R.id.mail_settings_progress)
            TestEnv.waitUntil(SERVER_WAIT, "settings loaded") { progress.visibility == View.GONE }
            // Saves with the form unchanged after the failed listing.
            settings.findViewById<View>(R.id.mail_settings_save).performClick()
            TestEnv.waitUntil(SERVER_WAIT, "saved") { progress.visibility == View.GONE }
            val name = scripts().filterKeys { it !in scriptsBefore }.keys.single()
            // The rule added before the screen opened is still in the script.
            assertTrue(sieve("GETSCRIPT \"$name\"").contains("\"keep-$tok@example.org\""))
            // Compares only the prefix, because the toast's format takes an argument after it.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.mail_settings_saved_rules_failed, "")))
        }
    }

    @Test
    fun refusedInputWritesNothing() {
        val settings = openSettings()
        // Forwarding on with a blank address is refused before anything is stored or synced.
        settings.findViewById<View>(R.id.mail_settings_forward_enabled).performClick()
        addSender(settings, R.id.mail_settings_add_blocked, "blocked-$tok@example.org")
        settings.findViewById<View>(R.id.mail_settings_save).performClick()
        assertEquals(settings.getString(R.string.mail_settings_forward_required), ShadowToast.getTextOfLatestToast())
        // The refused save stored nothing locally either.
        assertTrue(MailPreferencesStore.getBlockedSenders(settings).isEmpty())
        assertEquals(scriptsBefore, scripts())
        // A rule without a sender is refused and not listed.
        addRule(settings, "", "Spam")
        assertEquals(settings.getString(R.string.mail_settings_rule_from_required), ShadowToast.getTextOfLatestToast())
        // The refused rule is not listed.
        assertEquals(0, settings.findViewById<RecyclerView>(R.id.mail_settings_rules_list).adapter!!.itemCount)
    }

    /** Hub → MailActivity (credentials fetched from the session) → its settings menu item. */
    private fun openSettings(): MailSettingsActivity {
        TestEnv.stub
        TestEnv.login("tester")
        val mail = Robolectric.buildActivity(MailActivity::class.java).setup().get()
        // MailActivity saves credentials from the session asynchronously; the settings screen
        // needs them.
        TestEnv.waitUntil(SERVER_WAIT, "mail credentials") { MailCredentialsStore.load(mail) != null }
        shadowOf(mail).clickMenuItem(R.id.action_mail_settings)
        val intent: Intent = shadowOf(mail).nextStartedActivity
        val settings = Robolectric.buildActivity(MailSettingsActivity::class.java, intent).setup().get()
        val progress = settings.findViewById<View>(R.id.mail_settings_progress)
        // The progress view going away marks the end of loading.
        TestEnv.waitUntil(SERVER_WAIT, "settings loaded") { progress.visibility == View.GONE }
        return settings.also { this.settings = it }
    }

    /**
     * Clicks save, waits for the progress view to go, then requires this exact toast.
     */
    private fun save(settings: Activity, toast: Int) {
        settings.findViewById<View>(R.id.mail_settings_save).performClick()
        val progress = settings.findViewById<View>(R.id.mail_settings_progress)
        TestEnv.waitUntil(SERVER_WAIT, "saved") { progress.visibility == View.GONE }
        assertEquals(settings.getString(toast), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The button opens a dialog; the address goes into its first EditText.
     */
    private fun addSender(settings: Activity, button: Int, address: String) {
        settings.findViewById<View>(button).performClick()
        dialogField<EditText>().setText(address)
        positive()
    }

    /**
     * Fails, dismissing the dialog first, when the folder label is not offered, so the test can
     * retry without leaving a dialog open.
     */
    private fun addRule(settings: Activity, from: String, folderLabel: String) {
        settings.findViewById<View>(R.id.mail_settings_add_rule).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val folder = dialog.findViewById<AutoCompleteTextView>(R.id.mail_rule_folder)
        val offered = (0 until folder.adapter.count).map { folder.adapter.getItem(it).toString() }
        check(folderLabel in offered) { dialog.dismiss(); "$folderLabel not offered" }
        dialog.findViewById<EditText>(R.id.mail_rule_from).setText(from)
        // false sets the text without filtering or opening the dropdown.
        folder.setText(folderLabel, false)
        positive()
    }

    /**
     * Confirms whatever dialog opened last.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition holds at once, so this returns on TestEnv.waitUntil's first check.
        TestEnv.waitUntil { true }
    }

    /**
     * The first view of type T in depth-first order, starting from the dialog's decor view.
     */
    private inline fun <reified T : View> dialogField(): T =
        allViews(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<T>().first()

    /**
     * Pre-order: a view comes before its children.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    /**
     * AT_MOST height lets the list lay out as many rows as fit in 1920 pixels.
     */
    private fun laidOut(rv: RecyclerView): RecyclerView = rv.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Reads only laid-out children, in child order, so it sees only the rows that fit the layout
     * above.
     */
    private fun rowTexts(rv: RecyclerView, id: Int): List<String> = laidOut(rv).let {
        (0 until it.childCount).map { i -> it.getChildAt(i).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Lays the list out first so a holder exists for the position, then clicks the given view in
     * its row.
     */
    private fun clickRow(rv: RecyclerView, position: Int, id: Int) {
        laidOut(rv).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
        TestEnv.waitUntil { true }
    }

    /** Runs ManageSieve commands as the test user over implicit TLS and returns the last reply. */
    private fun sieve(vararg commands: String): String =
        SSLSocketFactory.getDefault().createSocket("127.0.0.1", env["MAILTEST_SIEVE_PORT"]?.toInt() ?: 4190).use { socket ->
            socket.soTimeout = SERVER_WAIT.toInt()
            // The reader and the output stream are shared by the local reply and send below.
            val read = socket.getInputStream().bufferedReader()
            val out = socket.getOutputStream()
            // A reply ends at a line starting with OK, NO or BYE, the status lines ManageSieve
            // ends responses with, or when the stream closes.
            fun reply() = buildString {
                while (true) {
                    val line = read.readLine() ?: break
                    append(line).append('\n')
                    if (Regex("^(OK|NO|BYE)\\b").containsMatchIn(line)) break
                }
            }
            // Commands end with CRLF and are flushed before the reply is read.
            fun send(cmd: String): String = out.write("$cmd\r\n".toByteArray()).let { out.flush(); reply() }
            // Reads the server's greeting before authenticating.
            reply()
            // SASL PLAIN: an empty authorization id, then user and password, each preceded by a
            // NUL byte, base64-encoded.
            val token = Base64.getEncoder().encodeToString("\u0000tester\u0000secret".toByteArray())
            // Fails at once if authentication was refused.
            check(send("AUTHENTICATE \"PLAIN\" \"$token\"").startsWith("OK"))
            // Commands run in order on one connection; last() throws if none were given.
            commands.map { send(it) }.last()
        }

    /** LISTSCRIPTS as script name -> active. */
    private fun scripts(): Map<String, Boolean> =
        Regex("^\"([^\"]*)\"( ACTIVE)?$", RegexOption.MULTILINE).findAll(sieve("LISTSCRIPTS"))
            .associate { it.groupValues[1] to it.groupValues[2].isNotEmpty() }

    /**
     * Opened read-only and narrowed to messages carrying this test's token.
     */
    private fun subjects(folder: String): List<String> =
        TestMailbox.folder(folder, Folder.READ_ONLY) { f -> TestMailbox.find(f, tok).map { it.subject } }

    /**
     * Real SMTP submission with STARTTLS required, so the server's Sieve filters the message like
     * any other incoming mail.
     */
    private fun send(from: String, subject: String) {
        val props = Properties().apply {
            put("mail.smtp.host", "127.0.0.1")
            put("mail.smtp.port", env["MAILTEST_SMTP_STARTTLS_PORT"] ?: "10587")
            put("mail.smtp.auth", "true")
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.starttls.required", "true")
        }
        val message = MimeMessage(Session.getInstance(props)).apply {
            setFrom(InternetAddress(from))
            // Sent to the test account, whose Sieve script the tests save.
            setRecipients(Message.RecipientType.TO, "tester@portal.example")
            setSubject(subject)
            setText("sieve test")
        }
        // Authenticates as the test user while sending.
        Transport.send(message, "tester", "secret")
    }
}
