/*
 * Lets the user write one mail message and send it through the app's SMTP client. onCreate binds
 * the views, loads the stored credentials (closing at once if there are none) and fills
 * recipients, subject and body from intent extras. Picked attachments live in a list keyed by Uri,
 * and a copy of that list goes to the adapter after every change. Sending reads the fields, loads
 * the signature and attachment bytes, then either shows a sent message and finishes with RESULT_OK
 * or unlocks the form and shows the error. isSending, written only by setSendingOverlay, blocks
 * back navigation, the picker and repeated sends while a send runs.
 */
package com.example.media

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailComposeActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var scrollView: ScrollView
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayMessage: TextView
    private lateinit var toField: TextInputEditText
    private lateinit var ccField: TextInputEditText
    private lateinit var bccField: TextInputEditText
    private lateinit var ccBccSection: View
    private lateinit var toggleCcBcc: MaterialButton
    private lateinit var subjectField: TextInputEditText
    private lateinit var bodyField: TextInputEditText
    private lateinit var attachmentsList: RecyclerView

    /**
     * Stays null until onCreate loads it; sendMail returns without any message while it is null.
     */
    private var credentials: MailAppCredentials? = null
    /**
     * True from the start of a send until a failure; after a success it stays true until the
     * activity finishes.
     */
    private var isSending = false

    /**
     * Each remove tap from the adapter goes through removeAttachment, so the list and the adapter
     * stay in step.
     */
    private val attachmentAdapter = MailComposeAttachmentAdapter { attachment ->
        removeAttachment(attachment)
    }
    /**
     * Holds the real attachment list; the adapter only ever gets copies made with toList.
     */
    private val attachments = mutableListOf<MailComposeAttachmentItem>()

    /**
     * Registered as a field so registration happens before the activity starts, which the Activity
     * Result API requires; a cancelled pick returns an empty list.
     */
    private val pickAttachments =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            addAttachments(uris)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // With light status bars off, the status bar icons are drawn light.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }
        setContentView(R.layout.activity_mail_compose)

        toolbar = findViewById(R.id.mail_compose_toolbar)
        scrollView = findViewById(R.id.mail_compose_scroll)
        overlay = findViewById(R.id.mail_compose_overlay)
        overlayProgress = findViewById(R.id.mail_compose_overlay_progress)
        overlayMessage = findViewById(R.id.mail_compose_overlay_message)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
        }
        toolbar.title = getString(R.string.mail_compose)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // While a send runs, taps on the navigation icon do nothing.
        toolbar.setNavigationOnClickListener {
            if (!isSending) {
                onBackPressedDispatcher.onBackPressed()
            }
        }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // sendMail checks isSending itself, so this branch needs no guard.
                R.id.action_mail_send -> {
                    sendMail()
                    true
                }
                R.id.action_mail_attach -> {
                    if (!isSending) {
                        openAttachmentPicker()
                    }
                    true
                }
                else -> false
            }
        }

        // Edge-to-edge drawing puts content under the system bars, so the root is padded by their
        // top and bottom sizes; the insets are returned so child views still get them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mail_compose_root)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                systemBars.top,
                view.paddingRight,
                systemBars.bottom
            )
            insets
        }

        // It ignores back while sending; otherwise it disables itself before re-dispatching, so the
        // dispatch reaches the next handler instead of returning here.
        onBackPressedDispatcher.addCallback(this, true) {
            if (isSending) return@addCallback
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
        }

        toField = findViewById(R.id.mail_compose_to)
        ccField = findViewById(R.id.mail_compose_cc)
        bccField = findViewById(R.id.mail_compose_bcc)
        ccBccSection = findViewById(R.id.mail_compose_cc_bcc_section)
        toggleCcBcc = findViewById(R.id.mail_compose_toggle_cc_bcc)
        subjectField = findViewById(R.id.mail_compose_subject)
        bodyField = findViewById(R.id.mail_compose_body)
        attachmentsList = findViewById(R.id.mail_compose_attachments)
        attachmentsList.layoutManager = LinearLayoutManager(this)
        attachmentsList.adapter = attachmentAdapter

        // If loading fails, the return leaves the fields empty and the Cc/Bcc toggle without a
        // listener, and finish closes the screen.
        credentials = MailCredentialsStore.load(this)
        if (credentials == null) {
            Toast.makeText(this, R.string.mail_load_error, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // A missing extra gives empty text rather than null.
        toField.setText(intent.getStringExtra(EXTRA_TO).orEmpty())
        ccField.setText(intent.getStringExtra(EXTRA_CC).orEmpty())
        bccField.setText(intent.getStringExtra(EXTRA_BCC).orEmpty())
        subjectField.setText(intent.getStringExtra(EXTRA_SUBJECT).orEmpty())
        bodyField.setText(intent.getStringExtra(EXTRA_BODY).orEmpty())

        // The section starts open only when a prefilled Cc or Bcc is non-blank; a Cc extra of " "
        // leaves it closed.
        val hasCcBcc = !ccField.text.isNullOrBlank() || !bccField.text.isNullOrBlank()
        setCcBccExpanded(hasCcBcc)
        toggleCcBcc.setOnClickListener {
            // Toggles from the current visibility, so each tap flips the state.
            setCcBccExpanded(ccBccSection.visibility != View.VISIBLE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mail_compose, menu)
        return true
    }

    private fun setCcBccExpanded(expanded: Boolean) {
        ccBccSection.visibility = if (expanded) View.VISIBLE else View.GONE
        toggleCcBcc.setText(
            if (expanded) R.string.mail_compose_hide_cc_bcc else R.string.mail_compose_show_cc_bcc
        )
    }

    private fun openAttachmentPicker() {
        pickAttachments.launch("*/*")
    }

    /**
     * An empty list from a cancelled pick returns before the adapter is touched.
     */
    private fun addAttachments(uris: List<Uri>) {
        if (uris.isEmpty()) return
        uris.forEach { uri ->
            val displayName = resolveDisplayName(uri) ?: uri.lastPathSegment ?: "bijlage"
            val item = MailComposeAttachmentItem(uri = uri, displayName = displayName)
            // Picking the same Uri twice keeps the first entry; the new item is discarded.
            if (attachments.none { it.uri == uri }) {
                attachments.add(item)
            }
        }
        attachmentAdapter.submitList(attachments.toList())
        // The list view is hidden whenever no attachments remain.
        attachmentsList.visibility = if (attachments.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun removeAttachment(item: MailComposeAttachmentItem) {
        // Matches by Uri, not by object identity, so any entry with the same Uri is removed.
        attachments.removeAll { it.uri == item.uri }
        attachmentAdapter.submitList(attachments.toList())
        attachmentsList.visibility = if (attachments.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun resolveDisplayName(uri: Uri): String? {
        // Only content URIs are queried; other schemes, such as file, fall back to the last path
        // segment.
        if (uri.scheme != "content") return uri.lastPathSegment
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex gives -1 when the provider has no display-name column, and the method
            // then returns null; use closes the cursor even on the early return.
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                return cursor.getString(nameIndex)
            }
        }
        return null
    }

    private fun sendMail() {
        if (isSending) return
        val auth = credentials ?: return
        // Blank recipients stop here with a short toast, before the overlay is shown.
        val to = toField.text?.toString()?.trim().orEmpty()
        if (to.isBlank()) {
            Toast.makeText(this, R.string.mail_compose_to_required, Toast.LENGTH_SHORT).show()
            return
        }

        // The overlay and isSending are set before the coroutine starts, so a second tap is
        // refused at once.
        setSendingOverlay(true)
        // The coroutine belongs to the activity's lifecycle and is cancelled if the activity is
        // destroyed; the other fields are read after attachments load, and the disabled inputs
        // keep them from changing meanwhile.
        lifecycleScope.launch {
            val signature = MailPreferencesStore.getSignature(this@MailComposeActivity)
            // This local list shadows the field and holds only the attachments that could be read.
            val attachments = loadAttachments()
            val result = MailSmtpClient.send(
                credentials = auth,
                to = to,
                cc = ccField.text?.toString()?.trim().orEmpty(),
                bcc = bccField.text?.toString()?.trim().orEmpty(),
                subject = subjectField.text?.toString()?.trim().orEmpty(),
                body = bodyField.text?.toString().orEmpty(),
                signature = signature,
                attachments = attachments
            )
            result.onSuccess {
                // The form stays locked during the success pause because isSending is not cleared
                // on this path.
                lifecycleScope.launch {
                    showSentAndFinish()
                }
            }
            // Failure unlocks the form and shows the error message, or the generic send-error
            // string when the message is null.
            result.onFailure { error ->
                setSendingOverlay(false)
                Toast.makeText(
                    this@MailComposeActivity,
                    error.message ?: getString(R.string.mail_send_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The overlay text is set to the sending text on every call, which also replaces any earlier
     * sent text.
     */
    private fun setSendingOverlay(loading: Boolean) {
        isSending = loading
        overlay.visibility = if (loading) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (loading) View.VISIBLE else View.GONE
        overlayMessage.text = getString(R.string.mail_sending)

        // The safe calls skip menu items that the menu does not contain.
        toolbar.menu.findItem(R.id.action_mail_send)?.isEnabled = !loading
        toolbar.menu.findItem(R.id.action_mail_attach)?.isEnabled = !loading

        scrollView.isEnabled = !loading
        toField.isEnabled = !loading
        ccField.isEnabled = !loading
        bccField.isEnabled = !loading
        subjectField.isEnabled = !loading
        bodyField.isEnabled = !loading
    }

    /**
     * Hides the spinner, shows the sent text, waits SUCCESS_DELAY_MS (1200 ms) so it can be read,
     * then returns RESULT_OK and finishes.
     */
    private suspend fun showSentAndFinish() {
        overlayProgress.visibility = View.GONE
        overlayMessage.text = getString(R.string.mail_sent)
        delay(SUCCESS_DELAY_MS)
        setResult(RESULT_OK)
        finish()
    }

    // Attachments that cannot be opened or read are skipped.
    private suspend fun loadAttachments(): List<MailOutgoingAttachment> =
        withContext(Dispatchers.IO) {
            // Each file is read fully into memory; a provider that reports no type gives
            // application/octet-stream. For example, with three picks and one file no longer
            // readable, two attachments are sent.
            attachments.mapNotNull { item ->
                try {
                    val mimeType = contentResolver.getType(item.uri) ?: "application/octet-stream"
                    val bytes = contentResolver.openInputStream(item.uri)?.use { it.readBytes() }
                        ?: return@mapNotNull null
                    MailOutgoingAttachment(
                        fileName = item.displayName,
                        mimeType = mimeType,
                        data = bytes
                    )
                } catch (e: Exception) {
                    null
                }
            }
        }

    companion object {
        /**
         * Intent extra keys that onCreate reads to fill the fields.
         */
        const val EXTRA_TO = "to"
        const val EXTRA_CC = "cc"
        const val EXTRA_BCC = "bcc"
        const val EXTRA_SUBJECT = "subject"
        const val EXTRA_BODY = "body"
        /**
         * Time in milliseconds that the sent message stays on screen before the activity finishes.
         */
        private const val SUCCESS_DELAY_MS = 1200L
    }
}
