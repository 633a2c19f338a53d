/*
 * Edits mail settings: a signature, forwarding, trusted and blocked sender lists kept in local
 * preferences, IMAP folders, and sort rules listed and synced through MailSieveClient. onCreate
 * shows the stored preferences at once, then loadAll fetches folders and rules in a coroutine.
 * Sender and rule edits stay in memory until saveAllSettings writes the preferences and pushes
 * forwarding, both sender lists and all rules in one syncAllRules call. Folder creation and
 * deletion go to the server at once and then reload. The changed flag, set by a save or a folder
 * change, makes finish report RESULT_OK.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import kotlinx.coroutines.launch

class MailSettingsActivity : AppCompatActivity() {

    /**
     * Null until onCreate loads it; if the store returns null the activity finishes, and each
     * server method also returns early while it is null.
     */
    private var credentials: MailAppCredentials? = null
    /**
     * Replaced only when a folder listing succeeds, so a failed listing keeps the previous list;
     * before any success it is empty, which blocks the add-rule dialog and empties the
     * delete-folder choice.
     */
    private var folders: List<MailFolderInfo> = emptyList()
    /**
     * Every edit replaces this with a new list.
     */
    private var sortRules: List<MailRule> = emptyList()
    /** Why the last rule listing failed; while set, a save does not overwrite the server's rules. */
    private var rulesListError: Throwable? = null
    /**
     * Working copies of the stored sender lists, edited in place by the dialogs and remove
     * callbacks and written back to preferences only by saveAllSettings.
     */
    private var trustedSenders = mutableListOf<String>()
    private var blockedSenders = mutableListOf<String>()
    /**
     * Set by a save or a successful folder create or delete, and read by finish.
     */
    private var changed = false

    private lateinit var progress: ProgressBar
    private lateinit var signatureField: TextInputEditText
    private lateinit var forwardEnabled: com.google.android.material.materialswitch.MaterialSwitch
    private lateinit var forwardLayout: TextInputLayout
    private lateinit var forwardAddress: TextInputEditText
    private lateinit var trustedEmpty: TextView
    private lateinit var blockedEmpty: TextView
    private lateinit var rulesEmpty: TextView
    private lateinit var trustedList: RecyclerView
    private lateinit var blockedList: RecyclerView
    private lateinit var rulesList: RecyclerView
    private lateinit var trustedAdapter: MailSenderListAdapter
    private lateinit var blockedAdapter: MailSenderListAdapter
    private lateinit var ruleAdapter: MailRuleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Asks for light status bar icons, suited to a dark bar behind them.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_mail_settings)

        val toolbar = findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.mail_settings_toolbar)
        NavigationHelper.setupToolbarBack(toolbar, this, getString(R.string.mail_settings))
        // With edge-to-edge the toolbar would sit under the status bar, so its top padding is set
        // to the status bar height; the insets are returned unconsumed so other views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(view.paddingLeft, statusBars.top, view.paddingRight, view.paddingBottom)
            insets
        }

        progress = findViewById(R.id.mail_settings_progress)
        signatureField = findViewById(R.id.mail_settings_signature)
        forwardEnabled = findViewById(R.id.mail_settings_forward_enabled)
        forwardLayout = findViewById(R.id.mail_settings_forward_layout)
        forwardAddress = findViewById(R.id.mail_settings_forward_address)
        trustedEmpty = findViewById(R.id.mail_settings_trusted_empty)
        blockedEmpty = findViewById(R.id.mail_settings_blocked_empty)
        rulesEmpty = findViewById(R.id.mail_settings_rules_empty)
        trustedList = findViewById(R.id.mail_settings_trusted_list)
        blockedList = findViewById(R.id.mail_settings_blocked_list)
        rulesList = findViewById(R.id.mail_settings_rules_list)

        // Sender removals happen at once on tap, while a rule tap only opens a confirmation
        // dialog.
        trustedAdapter = MailSenderListAdapter { removeTrusted(it) }
        blockedAdapter = MailSenderListAdapter { removeBlocked(it) }
        ruleAdapter = MailRuleAdapter { confirmDeleteRule(it) }

        trustedList.layoutManager = LinearLayoutManager(this)
        blockedList.layoutManager = LinearLayoutManager(this)
        rulesList.layoutManager = LinearLayoutManager(this)
        trustedList.adapter = trustedAdapter
        blockedList.adapter = blockedAdapter
        rulesList.adapter = ruleAdapter

        // The adapters are already attached, but on a null result no preferences are bound, no
        // buttons are wired and nothing is loaded.
        credentials = MailCredentialsStore.load(this)
        if (credentials == null) {
            Toast.makeText(this, R.string.mail_load_error, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Runs before the switch listener is set, so setting isChecked from preferences does not
        // fire it; bindLocalPreferences sets the forward field's visibility itself.
        bindLocalPreferences()
        forwardEnabled.setOnCheckedChangeListener { _, isChecked ->
            forwardLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<MaterialButton>(R.id.mail_settings_add_trusted).setOnClickListener {
            showAddSenderDialog(trusted = true)
        }
        findViewById<MaterialButton>(R.id.mail_settings_add_blocked).setOnClickListener {
            showAddSenderDialog(trusted = false)
        }
        findViewById<MaterialButton>(R.id.mail_settings_create_folder).setOnClickListener {
            showCreateFolderDialog()
        }
        findViewById<MaterialButton>(R.id.mail_settings_delete_folder).setOnClickListener {
            showDeleteFolderDialog()
        }
        findViewById<MaterialButton>(R.id.mail_settings_add_rule).setOnClickListener {
            showAddRuleDialog()
        }
        findViewById<MaterialButton>(R.id.mail_settings_save).setOnClickListener {
            saveAllSettings()
        }

        loadAll(showProgress = true)
    }

    /**
     * RESULT_OK is set only when something changed; otherwise the result is left as it was, which
     * includes the early finish when credentials are missing.
     */
    override fun finish() {
        if (changed) setResult(RESULT_OK)
        super.finish()
    }

    private fun bindLocalPreferences() {
        signatureField.setText(MailPreferencesStore.getSignature(this))
        forwardEnabled.isChecked = MailPreferencesStore.isForwardEnabled(this)
        forwardAddress.setText(MailPreferencesStore.getForwardAddress(this))
        forwardLayout.visibility = if (forwardEnabled.isChecked) View.VISIBLE else View.GONE
        // Copied into mutable lists so edits stay local until a save writes them back.
        trustedSenders = MailPreferencesStore.getTrustedSenders(this).toMutableList()
        blockedSenders = MailPreferencesStore.getBlockedSenders(this).toMutableList()
        bindSenderLists()
    }

    private fun bindSenderLists() {
        // Each call passes a new list, so the adapter never holds the mutable list that is edited
        // in place.
        trustedAdapter.submitList(trustedSenders.toList())
        blockedAdapter.submitList(blockedSenders.toList())
        trustedEmpty.visibility = if (trustedSenders.isEmpty()) View.VISIBLE else View.GONE
        blockedEmpty.visibility = if (blockedSenders.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun bindRules() {
        // sortRules is replaced, never mutated, on each edit, so it can be passed without a copy.
        ruleAdapter.submitList(sortRules)
        rulesEmpty.visibility = if (sortRules.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun loadAll(showProgress: Boolean) {
        val creds = credentials ?: return
        if (showProgress) progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Its result is not checked; the folder listing runs after it either way.
            MailImapClient.ensureStandardFolders(creds)
            MailImapClient.listFolders(creds).onSuccess { folders = it }
            // Every sort rule is listed, those that discard included, so a save keeps them.
            MailSieveClient.listRules(creds).onSuccess { rules ->
                sortRules = rules
                // Cleared so that a later successful listing lets saves push rules again.
                rulesListError = null
            }.onFailure { rulesListError = it }
            // Runs on failure too, then showing whatever sortRules held before.
            bindRules()
            // Hidden even when showProgress was false, since a folder action's spinner may still
            // be showing.
            progress.visibility = View.GONE
        }
    }

    private fun saveAllSettings() {
        val creds = credentials ?: return
        val forwardTo = forwardAddress.text?.toString()?.trim().orEmpty()
        // Checked before anything is stored, so an enabled switch with a blank address saves
        // nothing at all, not even the signature.
        if (forwardEnabled.isChecked && forwardTo.isBlank()) {
            Toast.makeText(this, R.string.mail_settings_forward_required, Toast.LENGTH_SHORT).show()
            return
        }

        // Preferences and the changed flag are written before the rule check below, so they
        // persist even when nothing reaches the server.
        MailPreferencesStore.setSignature(this, signatureField.text?.toString().orEmpty())
        MailPreferencesStore.setForwarding(this, forwardEnabled.isChecked, forwardTo)
        MailPreferencesStore.setTrustedSenders(this, trustedSenders)
        MailPreferencesStore.setBlockedSenders(this, blockedSenders)
        changed = true
        // Rules that could not be listed are unknown here, so they are not replaced on the server.
        rulesListError?.let { error ->
            Toast.makeText(
                this,
                getString(R.string.mail_settings_saved_rules_failed, error.message ?: getString(R.string.mail_settings_rules_error)),
                Toast.LENGTH_LONG
            ).show()
            // Returning here also skips pushing forwarding and sender lists, so the server keeps
            // its previous rules until a listing succeeds.
            return
        }

        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Forwarding, both sender lists and every sort rule go in one call; forwardTo is the
            // trimmed value checked above.
            MailSieveClient.syncAllRules(
                credentials = creds,
                forwardEnabled = forwardEnabled.isChecked,
                forwardAddress = forwardTo,
                trustedSenders = trustedSenders,
                blockedSenders = blockedSenders,
                sortRules = sortRules
            ).onSuccess {
                // Either outcome only shows a toast; the local preferences were already saved.
                Toast.makeText(this@MailSettingsActivity, R.string.mail_settings_saved, Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                Toast.makeText(
                    this@MailSettingsActivity,
                    getString(R.string.mail_settings_saved_rules_failed, error.message ?: getString(R.string.mail_settings_rules_error)),
                    Toast.LENGTH_LONG
                ).show()
            }
            progress.visibility = View.GONE
        }
    }

    private fun showAddSenderDialog(trusted: Boolean) {
        val input = TextInputEditText(this).apply {
            hint = getString(R.string.mail_settings_sender_hint)
            // These values are raw pixels, not density-independent units.
            setPadding(48, 32, 48, 16)
            setTextColor(getColor(R.color.portal_text))
            setHintTextColor(getColor(R.color.portal_text_muted))
        }
        MailDialogHelper.alertBuilder(this)
            .setTitle(if (trusted) R.string.mail_settings_add_trusted else R.string.mail_settings_add_blocked)
            .setView(input)
            .setPositiveButton(R.string.mail_save) { _, _ ->
                val address = input.text?.toString()?.trim()?.lowercase().orEmpty()
                // Blank input closes the dialog without change.
                if (address.isBlank()) return@setPositiveButton
                if (trusted) {
                    if (!trustedSenders.contains(address)) trustedSenders.add(address)
                } else {
                    if (!blockedSenders.contains(address)) blockedSenders.add(address)
                }
                bindSenderLists()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Only the in-memory list changes; the removal reaches preferences and the server on the next
     * save.
     */
    private fun removeTrusted(address: String) {
        trustedSenders.remove(address)
        bindSenderLists()
    }

    private fun removeBlocked(address: String) {
        blockedSenders.remove(address)
        bindSenderLists()
    }

    private fun showCreateFolderDialog() {
        val input = TextInputEditText(this).apply {
            hint = getString(R.string.mail_settings_folder_name_hint)
            setPadding(48, 32, 48, 16)
            setTextColor(getColor(R.color.portal_text))
        }
        MailDialogHelper.alertBuilder(this)
            .setTitle(R.string.mail_settings_create_folder)
            .setView(input)
            .setPositiveButton(R.string.mail_save) { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // A blank name is dropped without a message.
                if (name.isNotBlank()) createFolder(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Unlike sender and rule edits, folder creation goes to the server immediately and does not
     * wait for a save.
     */
    private fun createFolder(name: String) {
        val creds = credentials ?: return
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            MailImapClient.createFolder(creds, name)
                .onSuccess {
                    changed = true
                    Toast.makeText(this@MailSettingsActivity, R.string.mail_settings_folder_created, Toast.LENGTH_SHORT).show()
                    // The reload runs in its own coroutine without the spinner; this coroutine
                    // hides the spinner right after, before the reload ends.
                    loadAll(showProgress = false)
                }
                .onFailure { error ->
                    Toast.makeText(this@MailSettingsActivity, error.message, Toast.LENGTH_LONG).show()
                }
            progress.visibility = View.GONE
        }
    }

    private fun showDeleteFolderDialog() {
        // Works from the last folder listing and leaves out every folder that isProtectedFolder
        // reports by full name.
        val deletable = folders.filter { !MailImapClient.isProtectedFolder(it.fullName) }
        if (deletable.isEmpty()) {
            Toast.makeText(this, R.string.mail_settings_no_deletable_folders, Toast.LENGTH_SHORT).show()
            return
        }
        // Labels and deletable share order, so the tapped index picks the matching folder.
        val labels = deletable.map { it.name }
        MailDialogHelper.alertBuilder(this)
            .setTitle(R.string.mail_settings_delete_folder)
            .setItems(labels.toTypedArray()) { _, which ->
                confirmDeleteFolder(deletable[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteFolder(folder: MailFolderInfo) {
        MailDialogHelper.alertBuilder(this)
            .setTitle(R.string.mail_settings_delete_folder)
            .setMessage(getString(R.string.mail_settings_delete_folder_confirm, folder.name))
            .setPositiveButton(R.string.mail_delete) { _, _ -> deleteFolder(folder) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun deleteFolder(folder: MailFolderInfo) {
        val creds = credentials ?: return
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            MailImapClient.deleteFolder(creds, folder.fullName)
                .onSuccess {
                    // Only after the server delete succeeds is the folder's full name dropped from
                    // the saved folder order.
                    val order = MailFolderOrderStore.load(this@MailSettingsActivity).toMutableList()
                    order.remove(folder.fullName)
                    MailFolderOrderStore.save(this@MailSettingsActivity, order)
                    changed = true
                    Toast.makeText(this@MailSettingsActivity, R.string.mail_settings_folder_deleted, Toast.LENGTH_SHORT).show()
                    loadAll(showProgress = false)
                }
                .onFailure { error ->
                    Toast.makeText(this@MailSettingsActivity, error.message, Toast.LENGTH_LONG).show()
                }
            progress.visibility = View.GONE
        }
    }

    private fun showAddRuleDialog() {
        // A rule needs a target folder; an empty list means no folder listing has succeeded yet.
        if (folders.isEmpty()) {
            Toast.makeText(this, R.string.mail_settings_rules_need_folders, Toast.LENGTH_SHORT).show()
            return
        }
        val view = layoutInflater.inflate(R.layout.dialog_mail_rule, null)
        val fromInput = view.findViewById<TextInputEditText>(R.id.mail_rule_from)
        val folderSpinner = view.findViewById<AutoCompleteTextView>(R.id.mail_rule_folder)
        // Parallel lists in folder order: labels are shown, full names go into the rule.
        val folderValues = folders.map { it.fullName }
        val folderLabels = folders.map { it.name }
        folderSpinner.setAdapter(ArrayAdapter(this, R.layout.item_dropdown_portal, folderLabels))
        // Preselects the first folder; passing false keeps the prefilled text from filtering the
        // dropdown.
        folderSpinner.setText(folderLabels.firstOrNull().orEmpty(), false)

        MailDialogHelper.alertBuilder(this)
            .setTitle(R.string.mail_settings_add_rule)
            .setView(view)
            .setPositiveButton(R.string.mail_save) { _, _ ->
                val from = fromInput.text?.toString()?.trim().orEmpty()
                if (from.isBlank()) {
                    Toast.makeText(this, R.string.mail_settings_rule_from_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Maps the chosen label back by index; text matching no label gives -1, raised to
                // 0, so with labels [Inbox, Work] a typed "Wrok" targets Inbox. When two folders
                // share a label, the first wins.
                val selectedIndex = folderLabels.indexOf(folderSpinner.text?.toString()?.trim().orEmpty()).coerceAtLeast(0)
                val targetFolder = folderValues.getOrNull(selectedIndex).orEmpty()
                // The id is the first 12 characters of a random UUID, such as "3f2a9c1e-7b4d".
                // This dialog only makes move rules; discard rules come only from the server
                // listing.
                val rule = MailRule(
                    id = UUID.randomUUID().toString().take(12),
                    fromContains = from,
                    moveToFolder = targetFolder,
                    discard = false
                )
                // Appended at the end; it reaches the server only on the next save.
                sortRules = sortRules + rule
                bindRules()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteRule(rule: MailRule) {
        MailDialogHelper.alertBuilder(this)
            .setTitle(R.string.mail_settings_delete_rule)
            .setMessage(rule.summaryText())
            .setPositiveButton(R.string.mail_delete) { _, _ ->
                sortRules = sortRules.filter { it.id != rule.id }
                bindRules()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
