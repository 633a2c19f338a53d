/*
 * Loads one message through MailImapClient with the credentials from MailCredentialsStore. It
 * shows the message as HTML in a WebView or as plain text, with header lines and an attachment
 * list. The loaded message is held in detail. The options menu stays disabled until detail is set,
 * and every menu action works from it. Each server action runs on lifecycleScope and returns a
 * Result: success updates detail or finishes the screen, failure shows a toast.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Shows one message, named by the extras "folder" and "uid" that MailActivity passes. Loading it
 * marks it read. Reply and forward open MailComposeActivity prefilled; flag, mark unread and
 * delete go straight to the server. Any change returns RESULT_OK, so the list reloads.
 */
class MailMessageDetailActivity : AppCompatActivity() {

    private lateinit var progress: View
    private lateinit var subjectView: TextView
    private lateinit var metaView: TextView
    private lateinit var bodyView: TextView
    private lateinit var webView: WebView
    private lateinit var attachmentsView: TextView

    /**
     * Null credentials end the activity in onCreate, before any load is attempted.
     */
    private var credentials: MailAppCredentials? = null
    private var folder: String = "INBOX"
    /**
     * -1 is used when the intent has no "uid" extra, and it is passed to the server unchanged.
     */
    private var uid: Long = -1L
    /**
     * Null until a load succeeds; the menu and every action depend on it being set.
     */
    private var detail: MailMessageDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // False gives light status-bar icons, drawn over the toolbar that sits under the bar after
        // edge-to-edge.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_mail_message)

        val toolbar = findViewById<MaterialToolbar>(R.id.mail_message_toolbar)
        NavigationHelper.setupToolbarBack(toolbar, this, getString(R.string.mail_message_title))
        // The toolbar takes the status bar inset, the root the navigation bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // The top padding is replaced by the status bar height, not added to it, so repeated
            // inset passes do not stack.
            view.setPadding(view.paddingLeft, statusBars.top, view.paddingRight, view.paddingBottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mail_message_root)) { view, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Only the bottom padding changes, keeping content clear of the navigation bar.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navBars.bottom)
            insets
        }

        progress = findViewById(R.id.mail_message_progress)
        subjectView = findViewById(R.id.mail_message_subject)
        metaView = findViewById(R.id.mail_message_meta)
        bodyView = findViewById(R.id.mail_message_body)
        webView = findViewById(R.id.mail_message_web)
        attachmentsView = findViewById(R.id.mail_message_attachments)

        // A missing folder falls back to INBOX.
        folder = intent.getStringExtra("folder") ?: "INBOX"
        uid = intent.getLongExtra("uid", -1L)
        credentials = MailCredentialsStore.load(this)
        // Nothing can be loaded without credentials. The return stops loadMessage from running
        // after finish.
        if (credentials == null) {
            Toast.makeText(this, R.string.mail_load_error, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        loadMessage()
    }

    private fun loadMessage() {
        // Guard so the coroutine always has non-null credentials.
        val creds = credentials ?: return
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // fetchMessage sets the SEEN flag on the server while it reads the message.
            MailImapClient.fetchMessage(creds, folder, uid)
                .onSuccess { message ->
                    detail = message
                    // The message is now read, so the list has to drop its unread mark.
                    setResult(RESULT_OK)
                    bindMessage(message)
                    // Enables the menu, because onPrepareOptionsMenu now sees a loaded detail.
                    invalidateOptionsMenu()
                }
                .onFailure { error ->
                    bodyView.text = error.message ?: getString(R.string.mail_load_error)
                    bodyView.visibility = View.VISIBLE
                }
            // Runs after either branch, so the progress bar is hidden on success and on failure.
            progress.visibility = View.GONE
        }
    }

    private fun bindMessage(message: MailMessageDetail) {
        subjectView.text = message.subject
        metaView.text = metaText(message)

        val html = message.htmlBody
        // An HTML body wins over a plain one; the WebView shows the HTML after
        // MailHtmlRenderer.prepareHtml, with no base URL.
        if (html != null) {
            webView.visibility = View.VISIBLE
            bodyView.visibility = View.GONE
            webView.loadDataWithBaseURL(null, MailHtmlRenderer.prepareHtml(html), "text/html", "utf-8", null)
        } else {
            webView.visibility = View.GONE
            bodyView.visibility = View.VISIBLE
            // With neither body present, the empty-body text is shown.
            bodyView.text = message.plainBody ?: getString(R.string.mail_empty_body)
        }

        if (message.attachments.isEmpty()) {
            attachmentsView.visibility = View.GONE
        } else {
            attachmentsView.visibility = View.VISIBLE
            // One line per attachment: its file name and its size in a short, locale-formatted
            // unit.
            attachmentsView.text = message.attachments.joinToString("\n") { attachment ->
                getString(
                    R.string.mail_attachment_line,
                    attachment.fileName,
                    Formatter.formatShortFileSize(this, attachment.sizeBytes),
                )
            }
        }
    }

    /** From, To, Cc (when present) and date, one per line. */
    private fun metaText(message: MailMessageDetail): String =
        buildList {
            add(getString(R.string.mail_from_label, message.from))
            if (message.to.isNotBlank()) add(getString(R.string.mail_to_label, message.to))
            if (message.cc.isNotBlank()) add(getString(R.string.mail_cc_label, message.cc))
            // A dateMillis of 0 or less leaves out the date line.
            if (message.dateMillis > 0) {
                add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(message.dateMillis)))
            }
        }.joinToString("\n")

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mail_message, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Every item, including any this class does not handle, is disabled until a message is
        // loaded.
        val loaded = detail != null
        for (i in 0 until menu.size()) {
            menu.getItem(i).isEnabled = loaded
        }
        // The flag item's title follows the current state, so a flagged message offers "unflag".
        menu.findItem(R.id.action_mail_flag)?.title =
            getString(if (detail?.flagged == true) R.string.mail_unflag else R.string.mail_flag)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Before a load succeeds, every selection is passed to super.
        val message = detail ?: return super.onOptionsItemSelected(item)
        return when (item.itemId) {
            R.id.action_mail_reply -> {
                reply(message)
                true
            }
            R.id.action_mail_forward -> {
                forward(message)
                true
            }
            R.id.action_mail_flag -> {
                toggleFlag(message)
                true
            }
            R.id.action_mail_mark_unread -> {
                markUnread()
                true
            }
            R.id.action_mail_delete -> {
                confirmDelete()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun reply(message: MailMessageDetail) {
        // "from" is "Name address"; the address is its last word.
        val address = message.from.substringAfterLast(' ').takeIf { it.contains('@') }.orEmpty()
        // Each body line gets "> ". An empty body still gives one line, "> ", because "".lines()
        // returns a single empty string.
        val quoted = bodyText(message).lines().joinToString("\n") { "> $it" }
        startActivity(
            Intent(this, MailComposeActivity::class.java)
                .putExtra(MailComposeActivity.EXTRA_TO, address)
                .putExtra(MailComposeActivity.EXTRA_SUBJECT, prefixedSubject("Re:", message.subject))
                .putExtra(
                    MailComposeActivity.EXTRA_BODY,
                    "\n\n${getString(R.string.mail_from_label, message.from)}\n$quoted",
                ),
        )
    }

    private fun forward(message: MailMessageDetail) {
        // The forward header reuses metaText, giving the From, To, Cc and date lines, followed by
        // the subject.
        val header = "---------- Doorgestuurd bericht ----------\n${metaText(message)}\n${message.subject}"
        startActivity(
            Intent(this, MailComposeActivity::class.java)
                .putExtra(MailComposeActivity.EXTRA_SUBJECT, prefixedSubject("Fwd:", message.subject))
                .putExtra(MailComposeActivity.EXTRA_BODY, "\n\n$header\n\n${bodyText(message)}"),
        )
    }

    /** Adds [prefix] unless the subject already starts with it. */
    private fun prefixedSubject(prefix: String, subject: String): String =
        if (subject.startsWith(prefix, ignoreCase = true)) subject else "$prefix $subject"

    /** The plain body, or the HTML body reduced to text. */
    private fun bodyText(message: MailMessageDetail): String =
        message.plainBody
            ?: message.htmlBody?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim() }
            ?: ""

    private fun toggleFlag(message: MailMessageDetail) {
        val creds = credentials ?: return
        // The new state is computed from the message at the time of the click, not re-read from
        // the server.
        val newFlagged = !message.flagged
        lifecycleScope.launch {
            MailImapClient.setFlagged(creds, folder, uid, newFlagged)
                .onSuccess {
                    // detail changes only after the server confirms, so a failed request leaves
                    // the menu title as it was.
                    detail = message.copy(flagged = newFlagged)
                    setResult(RESULT_OK)
                    invalidateOptionsMenu()
                    Toast.makeText(
                        this@MailMessageDetailActivity,
                        if (newFlagged) R.string.mail_flagged_toast else R.string.mail_unflagged_toast,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                .onFailure { error -> showError(error) }
        }
    }

    private fun markUnread() {
        val creds = credentials ?: return
        lifecycleScope.launch {
            // Clears the SEEN flag that loading the message set.
            MailImapClient.setSeen(creds, folder, uid, false)
                .onSuccess {
                    Toast.makeText(this@MailMessageDetailActivity, R.string.mail_marked_unread, Toast.LENGTH_SHORT).show()
                    // Back to the list, where the message shows as unread again.
                    setResult(RESULT_OK)
                    finish()
                }
                .onFailure { error -> showError(error) }
        }
    }

    private fun confirmDelete() {
        // Deletion only happens after the positive button; cancel just closes the dialog.
        MailDialogHelper.alertBuilder(this)
            .setMessage(R.string.mail_delete_confirm)
            .setPositiveButton(R.string.mail_delete) { _, _ -> delete() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun delete() {
        val creds = credentials ?: return
        // On success the activity finishes without hiding the progress bar; only failure hides it
        // again.
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            MailImapClient.deleteMessage(creds, folder, uid)
                .onSuccess {
                    setResult(RESULT_OK)
                    finish()
                }
                .onFailure { error ->
                    progress.visibility = View.GONE
                    showError(error)
                }
        }
    }

    private fun showError(error: Throwable) {
        // Falls back to the generic load error when the throwable has no message.
        Toast.makeText(this, error.message ?: getString(R.string.mail_load_error), Toast.LENGTH_LONG).show()
    }
}
