/*
 * Runs a two-tab mail screen: an IMAP folder list and message list, a CalDAV agenda, and a drawer
 * of folders that can be reordered by dragging. Start-up checks for a portal session, then loads
 * or fetches mail credentials, then lists folders and loads the inbox. Each network call runs in
 * lifecycleScope and writes its result back to the shared adapters, the single errorView and the
 * progress view. Deletes wait in pendingDeletes behind an undo snackbar and a delayed runnable,
 * and every reload filters them out until commitPendingDeletes sends them to the server. Selection
 * mode, search, folder choice and the event dialog all end in loadMessages or loadAgenda, and an
 * authentication failure during a mail load triggers one credential refresh and one retry.
 */
package com.example.media

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class MailActivity : AppCompatActivity() {
    /**
     * All view fields are bound in onCreate right after setContentView, so code that reads them
     * before that point throws UninitializedPropertyAccessException.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var tabs: TabLayout
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var agendaPanel: View
    private lateinit var agendaPeriod: TextView
    private lateinit var agendaViewToggle: MaterialButtonToggleGroup
    private lateinit var agendaRefresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var agendaList: RecyclerView
    private lateinit var drawerFolders: RecyclerView
    private lateinit var drawerAddress: TextView
    private lateinit var progress: View
    private lateinit var errorView: TextView
    private lateinit var fab: FloatingActionButton
    private lateinit var mailRoot: CoordinatorLayout
    /**
     * Snackbar that offers undo for the pending deletes. Each new delete batch dismisses and
     * replaces it, and it is cleared when the deletes are committed or undone.
     */
    private var undoSnackbar: Snackbar? = null

    /**
     * A tap opens the message. A long press starts action-mode selection with that message already
     * selected.
     */
    private val inboxAdapter = MailInboxAdapter(
        { openMessage(it) },
        { startSelectionMode(it) },
    )
    /**
     * Tapping an agenda event opens the same dialog used for new events, filled with that event.
     */
    private val agendaAdapter = AgendaAdapter { showEventDialog(it) }
    /**
     * Tapping a drawer folder goes through selectFolder, which commits pending deletes before it
     * switches.
     */
    private val folderAdapter = MailFolderAdapter { selectFolder(it) }

    /**
     * Stays null until credentials are loaded from the store or fetched, and every mail and agenda
     * entry point returns early while it is null. It is reset to null when a legacy IMAP username
     * is found and before a refresh that follows an auth failure.
     */
    private var credentials: MailAppCredentials? = null
    /**
     * Folders in the user's stored order. Drag reordering also replaces this list directly.
     */
    private var folders: List<MailFolderInfo> = emptyList()
    /**
     * The folder whose messages are shown. Pending deletes and flag changes are sent to this
     * folder too, so it must not change before commitPendingDeletes has run.
     */
    private var currentFolder: MailFolderInfo? = null
    /**
     * The first calendar the server returns. It is looked up once and then reused by every agenda
     * load and event save.
     */
    private var calendarInfo: CalendarInfo? = null
    /**
     * The last events fetched for the current view mode's range. Returning to the agenda tab shows
     * them again without a new fetch.
     */
    private var calendarEvents: List<CalendarEvent> = emptyList()
    private var agendaViewMode: AgendaViewMode = AgendaViewMode.MONTH
    /**
     * Set only after a successful event fetch, so each switch to the agenda tab tries the load
     * again until one succeeds.
     */
    private var agendaLoaded = false
    /**
     * Non-null while the multi-select action bar is shown. The back handler also checks it to
     * decide what back does.
     */
    private var selectionMode: ActionMode? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Trimmed search text. A blank value means a plain folder fetch instead of a server search.
     */
    private var searchQuery: String = ""
    /**
     * Used only for the search debounce. Its removeCallbacksAndMessages(null) calls clear
     * everything on this handler, and because deletes use deleteHandler, those calls never cancel
     * the delete timer.
     */
    private val searchHandler = Handler(Looper.getMainLooper())

    /**
     * Messages hidden from the list but not yet deleted on the server. scheduleDeletes keeps them
     * unique by uid.
     */
    private val pendingDeletes = mutableListOf<MailMessageSummary>()
    /**
     * The single scheduled commit. A new delete removes it and posts a fresh one, which restarts
     * the undo delay.
     */
    private var pendingDeleteRunnable: Runnable? = null
    private val deleteHandler = Handler(Looper.getMainLooper())

    /**
     * The launchers are registered as property initializers so they exist before the activity
     * starts, as registerForActivityResult requires. When the message screen returns RESULT_OK,
     * the current folder is reloaded without the full progress view.
     */
    private val messageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadMessages(showProgress = false)
        }
    }

    /**
     * When compose returns RESULT_OK, the list is reloaded the same quiet way.
     */
    private val composeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadMessages(showProgress = false)
        }
    }

    /**
     * When settings returns RESULT_OK, the folder list is reloaded as well, and that reload also
     * resets the current folder to the inbox.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadFoldersAndInbox()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With edge-to-edge drawing the system bars overlap the content, so applySystemBarInsets
        // pads the affected views further down in onCreate.
        enableEdgeToEdge()
        // Status bar icons are drawn light instead of dark.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_mail)

        drawerLayout = findViewById(R.id.mail_drawer_layout)
        toolbar = findViewById(R.id.mail_toolbar)
        // The toolbar becomes the action bar, so the options menu and the selection action mode
        // use it.
        setSupportActionBar(toolbar)
        drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.mail_drawer_open,
            R.string.mail_drawer_close,
        )
        // The toggle must be a drawer listener so its icon follows the drawer as it slides.
        // syncState then draws the icon for the drawer's current state.
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        toolbar.setNavigationContentDescription(R.string.mail_drawer_open)

        tabs = findViewById(R.id.mail_tabs)
        refresh = findViewById(R.id.mail_refresh)
        agendaPanel = findViewById(R.id.mail_agenda_panel)
        agendaPeriod = findViewById(R.id.mail_agenda_period)
        agendaViewToggle = findViewById(R.id.mail_agenda_view_toggle)
        agendaRefresh = findViewById(R.id.mail_agenda_refresh)
        list = findViewById(R.id.mail_inbox_list)
        agendaList = findViewById(R.id.mail_agenda_list)
        drawerFolders = findViewById(R.id.mail_drawer_folders)
        drawerAddress = findViewById(R.id.mail_drawer_address)
        progress = findViewById(R.id.mail_progress)
        errorView = findViewById(R.id.mail_error)
        fab = findViewById(R.id.mail_fab)
        mailRoot = findViewById(R.id.mail_root)

        applySystemBarInsets()

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = inboxAdapter
        // The adapter reports the selected count on every change. A count of zero finishes the
        // action mode, and its onDestroyActionMode then resets the adapter, drawer lock and FAB.
        inboxAdapter.onSelectionChanged = { count ->
            if (count > 0) {
                selectionMode?.title = getString(R.string.mail_selected_count, count)
            } else {
                selectionMode?.finish()
            }
        }
        setupInboxSwipe()

        agendaList.layoutManager = LinearLayoutManager(this)
        agendaList.adapter = agendaAdapter
        setupAgendaViewToggle()
        updateAgendaPeriodLabel()

        drawerFolders.layoutManager = LinearLayoutManager(this)
        drawerFolders.adapter = folderAdapter
        // A drag reorder replaces folders and saves the order by full name.
        // loadFoldersAndInboxTask applies that saved order again on the next folder load.
        folderAdapter.onOrderChanged = { ordered ->
            folders = ordered
            MailFolderOrderStore.save(this, ordered.map { it.fullName })
        }
        setupFolderDragReorder()

        refresh.setColorSchemeResources(R.color.portal_gold)
        agendaRefresh.setColorSchemeResources(R.color.portal_gold)

        // Back first ends selection mode, then closes an open drawer. Otherwise the callback
        // disables itself and dispatches back again so the default handling runs.
        onBackPressedDispatcher.addCallback(this) {
            when {
                selectionMode != null -> selectionMode?.finish()
                drawerLayout.isDrawerOpen(GravityCompat.START) ->
                drawerLayout.closeDrawer(GravityCompat.START)
                else -> {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }

        // Tab positions are fixed: 0 is the inbox and 1 the agenda. showTab, onFabClick,
        // updateSearchVisibility, selectFolder and updateToolbarTitle all rely on this order.
        tabs.addTab(tabs.newTab().setText(R.string.mail_tab_inbox))
        tabs.addTab(tabs.newTab().setText(R.string.mail_tab_agenda))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // Pull-to-refresh skips the progress view because the refresh spinner already shows
        // activity. loadMessagesTask and loadAgenda stop the spinner.
        refresh.setOnRefreshListener { loadMessages(showProgress = false) }
        agendaRefresh.setOnRefreshListener { loadAgenda(showProgress = false) }
        fab.setOnClickListener { onFabClick() }
        // Starts the chain session → credentials → folders → messages. The inbox stays empty until
        // that chain reaches loadMessages.
        ensureCredentialsAndLoad()
    }

    override fun onDestroy() {
        // Commits before super so deletes still inside their undo window reach the server when the
        // screen closes. commitPendingDeletes launches the call as NonCancellable.
        commitPendingDeletes()
        super.onDestroy()
    }

    private fun setupInboxSwipe() {
        // A delete swipe goes through the same undo path as a multi-select delete. The other swipe
        // callback toggles the message's flag.
        val callback =
            MailInboxSwipeCallback(
                this,
                inboxAdapter,
                { item -> scheduleDeletes(listOf(item)) },
                { item -> toggleFlag(item) },
            )
        ItemTouchHelper(callback).attachToRecyclerView(list)
    }

    private fun startSelectionMode(item: MailMessageSummary) {
        // Only one action mode runs at a time, so a long press while already selecting is ignored
        // here.
        if (selectionMode != null) return
        // The adapter enters selection mode with the long-pressed message before the action bar
        // starts, which keeps the first title and the adapter state in step.
        inboxAdapter.enterSelectionMode(item)
        selectionMode =
            startSupportActionMode(
                object : ActionMode.Callback {
                    override fun onCreateActionMode(
                        mode: ActionMode,
                        menu: Menu,
                    ): Boolean {
                        mode.menuInflater.inflate(R.menu.menu_mail_selection, menu)
                        mode.customView = null
                        // The drawer is locked closed and the FAB hidden while selecting.
                        // onDestroyActionMode undoes both.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                        fab.hide()
                        // The title starts at one because selection begins with a single
                        // long-pressed message. Later counts come from onSelectionChanged.
                        mode.title = getString(R.string.mail_selected_count, 1)
                        // Tints each action icon: delete gets the danger color, and every other
                        // item gets the light gold.
                        for (i in 0 until menu.size()) {
                            val item = menu.getItem(i)
                            val color =
                                if (item.itemId == R.id.action_mail_delete_selected) {
                                    getColor(R.color.portal_danger)
                                } else {
                                    getColor(R.color.portal_gold_light)
                                }
                            item.icon?.setTint(color)
                        }
                        return true
                    }

                    override fun onPrepareActionMode(
                        mode: ActionMode,
                        menu: Menu,
                    ): Boolean {
                        val selected = inboxAdapter.getSelectedMessages()
                        // The label reads unflag only when every selected message is already
                        // flagged, the same rule flagSelectedMessages uses. An empty selection
                        // shows flag.
                        val allFlagged = selected.isNotEmpty() && selected.all { it.flagged }
                        menu.findItem(R.id.action_mail_flag_selected)?.title =
                            getString(if (allFlagged) R.string.mail_unflag else R.string.mail_flag)
                        return false
                    }

                    override fun onActionItemClicked(
                        mode: ActionMode,
                        item: MenuItem,
                    ): Boolean =
                        when (item.itemId) {
                            R.id.action_mail_flag_selected -> {
                                flagSelectedMessages()
                                true
                            }
                            R.id.action_mail_delete_selected -> {
                                deleteSelectedMessages()
                                true
                            }
                            else -> false
                        }

                    // Runs however the mode ends, whether by back, the done button, finish() after
                    // an action or a zero count, so all cleanup lives here.
                    override fun onDestroyActionMode(mode: ActionMode) {
                        inboxAdapter.exitSelectionMode()
                        selectionMode = null
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                        fab.show()
                    }
                },
            )
    }

    private fun deleteSelectedMessages() {
        // The selection is read before finish(), because finishing runs onDestroyActionMode, which
        // takes the adapter out of selection mode.
        val selected = inboxAdapter.getSelectedMessages()
        if (selected.isEmpty()) return
        selectionMode?.finish()
        scheduleDeletes(selected)
    }

    private fun flagSelectedMessages() {
        // Without credentials or a folder nothing is sent, and the selection and action mode stay
        // as they are.
        val creds = credentials ?: return
        val folder = currentFolder?.fullName ?: return
        val selected = inboxAdapter.getSelectedMessages()
        if (selected.isEmpty()) return
        // If all selected messages are flagged they are all unflagged; otherwise they are all
        // flagged. Example: with three selected and two flagged, the result is true and only the
        // one unflagged message is sent to the server.
        val flagged = !selected.all { it.flagged }
        lifecycleScope.launch { flagSelectedMessagesTask(selected, flagged, creds, folder) }
    }

    /**
     * Sends one server call per message whose flag differs, one after another. A failure only sets
     * failed and does not stop the remaining calls.
     */
    private suspend fun flagSelectedMessagesTask(selected: List<MailMessageSummary>, newFlagged: Boolean, creds: MailAppCredentials, folder: String) {
        var failed = false
        selected.forEach { message ->
            if (message.flagged != newFlagged) {
                MailImapClient.setFlagged(creds, folder, message.uid, newFlagged)
                    .onFailure { failed = true }
            }
        }
        // The list is updated locally even when some server updates failed
        val updated = inboxAdapter.currentList.map { message ->
            if (selected.any { it.uid == message.uid }) message.copy(flagged = newFlagged) else message
        }
        // The whole list is sorted again with the adapter's sort after the change, as every other
        // flag and restore update in this class is.
        inboxAdapter.submitList(MailInboxAdapter.sortMessages(updated))
        // Safe-called because the user may have ended selection while the server calls were
        // running.
        selectionMode?.finish()
        Toast.makeText(
            this,
            if (newFlagged) R.string.mail_flagged_toast else R.string.mail_unflagged_toast,
            Toast.LENGTH_SHORT,
        ).show()
        // When some calls failed, a generic error toast follows the success toast.
        if (failed) {
            Toast.makeText(this, R.string.mail_load_error, Toast.LENGTH_SHORT).show()
        }
    }

    // Messages are hidden at once and only removed on the server once the undo delay has passed.
    private fun scheduleDeletes(items: List<MailMessageSummary>) {
        if (items.isEmpty()) return
        // The messages leave the visible list at once by uid. The server call waits in the
        // runnable.
        val deleteIds = items.map { it.uid }.toSet()
        val visible = inboxAdapter.currentList.filter { it.uid !in deleteIds }
        inboxAdapter.submitList(visible)
        // Only uids not already pending are added, so a message deleted twice within the window is
        // sent once.
        pendingDeletes.addAll(items.filter { item ->
            pendingDeletes.none { it.uid == item.uid }
        })
        // Restarting the timer commits all pending deletes together DELETE_UNDO_MS after the
        // latest one. Example: delete A at 0 ms and B at 2000 ms, and both go to the server at
        // 5000 ms.
        pendingDeleteRunnable?.let { deleteHandler.removeCallbacks(it) }
        val runnable = Runnable { commitPendingDeletes() }
        pendingDeleteRunnable = runnable
        deleteHandler.postDelayed(runnable, DELETE_UNDO_MS)
        // The snackbar counts only this batch, while its undo restores everything that is pending.
        showUndoSnackbar(items.size)
    }

    private fun showUndoSnackbar(count: Int) {
        // Dismissing the previous snackbar does not undo its deletes. They stay pending under the
        // new timer.
        undoSnackbar?.dismiss()
        val message =
            if (count == 1) {
                getString(R.string.mail_deleted_one)
            } else {
                getString(R.string.mail_deleted_many, count)
            }
        val snackbar =
            Snackbar.make(mailRoot, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.mail_undo) { undoPendingDeletes() }
                .setActionTextColor(getColor(R.color.portal_gold_light))
        snackbar.show()
        undoSnackbar = snackbar
    }

    private fun undoPendingDeletes() {
        // The scheduled commit is cancelled so restored messages are not deleted later.
        pendingDeleteRunnable?.let { deleteHandler.removeCallbacks(it) }
        pendingDeleteRunnable = null
        undoSnackbar?.dismiss()
        undoSnackbar = null
        val restore = pendingDeletes.toList()
        pendingDeletes.clear()
        // If nothing is pending, for example because a commit has already run, the list is left
        // alone.
        if (restore.isEmpty()) return
        // Restored messages are appended and de-duplicated by uid. distinctBy keeps the list's
        // copy when a reload already brought one back, and the sort then puts restored rows back
        // in place.
        val merged =
            (inboxAdapter.currentList + restore)
                .distinctBy { it.uid }
        inboxAdapter.submitList(MailInboxAdapter.sortMessages(merged))
        // Hides the empty-folder notice that may have appeared after the last visible message was
        // deleted.
        errorView.visibility = View.GONE
    }

    private fun commitPendingDeletes() {
        // Without credentials or a folder the pending deletes are dropped instead of sent, so
        // those messages stay on the server.
        val creds = credentials
        if (creds == null) {
            pendingDeletes.clear()
            return
        }
        val folder = currentFolder?.fullName
        if (folder == null) {
            pendingDeletes.clear()
            return
        }
        val uids = pendingDeletes.map { it.uid }
        // With nothing pending, the runnable and the snackbar are left untouched.
        if (uids.isEmpty()) return
        pendingDeletes.clear()
        pendingDeleteRunnable = null
        undoSnackbar?.dismiss()
        undoSnackbar = null
        // NonCancellable: called from onDestroy, lifecycleScope is already cancelled and would
        // drop the delete.
        lifecycleScope.launch(NonCancellable) { commitPendingDeletesTask(creds, folder, uids) }
    }

    /**
     * All uids go in one server call, aimed at the folder captured when the commit started, not
     * whichever folder is current when the call ends.
     */
    private suspend fun commitPendingDeletesTask(creds: MailAppCredentials, folder: String, uids: List<Long>) {
        MailImapClient.deleteMessages(creds, folder, uids)
            .onFailure { e ->
                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                // Reload so messages that failed to delete show up again
                loadMessages(showProgress = true)
            }
    }

    /**
     * The new flag is the inverse of the swiped copy. The list changes only after the server
     * accepts it, unlike the multi-select path, which updates the list even on failure.
     */
    private fun toggleFlag(item: MailMessageSummary) {
        val creds = credentials ?: return
        val folder = currentFolder?.fullName ?: return
        val newFlagged = !item.flagged
        lifecycleScope.launch { toggleFlag(creds, folder, item, newFlagged) }
    }

    /**
     * The suspend overload that does the work. Its longer parameter list separates it from the
     * swipe entry point above, which launches it.
     */
    private suspend fun toggleFlag(
        creds: MailAppCredentials,
        folder: String,
        item: MailMessageSummary,
        newFlagged: Boolean,
    ) {
        MailImapClient.setFlagged(creds, folder, item.uid, newFlagged).onSuccess {
            updateMessageInList(item.copy(flagged = newFlagged))
            Toast.makeText(
                this,
                if (newFlagged) R.string.mail_flagged_toast else R.string.mail_unflagged_toast,
                Toast.LENGTH_SHORT,
            ).show()
        }.onFailure { err ->
            Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Replaces the row that has the same uid and sorts again. An update for a uid no longer in the
     * list is dropped, not added.
     */
    private fun updateMessageInList(updated: MailMessageSummary) {
        val next =
            inboxAdapter.currentList.map { item ->
                if (item.uid == updated.uid) updated else item
            }
        inboxAdapter.submitList(MailInboxAdapter.sortMessages(next))
    }

    private fun applyLoadedMessages(messages: List<MailMessageSummary>) {
        // Every load filters out pending deletes, so a refresh inside the undo window does not
        // bring those messages back.
        val pendingUids = pendingDeletes.map { it.uid }.toSet()
        val visible = messages.filterNot { it.uid in pendingUids }
        inboxAdapter.submitList(MailInboxAdapter.sortMessages(visible))
        // An empty result shows a notice worded for either an empty folder or an empty search. A
        // non-empty result relies on loadMessages having already hidden errorView.
        if (visible.isEmpty()) {
            errorView.text =
                if (searchQuery.isBlank()) {
                    getString(R.string.mail_inbox_empty)
                } else {
                    getString(R.string.mail_search_empty)
                }
            errorView.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mail, menu)
        // The search item is kept so updateSearchVisibility can hide it when the tab changes.
        searchMenuItem = menu.findItem(R.id.action_mail_search)
        setupSearchView(searchMenuItem)
        // The menu is built after the tab listener is set, so visibility is synced here for
        // whichever tab is current.
        updateSearchVisibility()
        return true
    }

    private fun setupSearchView(searchItem: MenuItem?) {
        // If the action view is not a SearchView, no search is wired.
        val searchView = searchItem?.actionView as? SearchView ?: return
        searchView.queryHint = getString(R.string.mail_search_hint)
        // The largest possible max width lets the expanded field take the whole toolbar width.
        searchView.maxWidth = Int.MAX_VALUE
        val searchEdit =
            searchView.findViewById<EditText>(
                androidx.appcompat.R.id.search_src_text,
            )
        searchEdit?.apply {
            setTextColor(getColor(R.color.portal_text))
            setHintTextColor(getColor(R.color.portal_text_muted))
        }
        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting cancels any pending debounced load and loads at once, so one
                    // submit does not produce two loads.
                    searchHandler.removeCallbacksAndMessages(null)
                    searchQuery = query.orEmpty().trim()
                    loadMessages(showProgress = false)
                    searchView.clearFocus()
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    searchQuery = newText.orEmpty().trim()
                    // Each keystroke cancels the previous timer, so a load starts only after
                    // SEARCH_DEBOUNCE_MS of no typing. Typing five letters 100 ms apart causes one
                    // load, 350 ms after the last letter.
                    searchHandler.removeCallbacksAndMessages(null)
                    searchHandler.postDelayed(
                        { loadMessages(showProgress = false) },
                        SEARCH_DEBOUNCE_MS,
                    )
                    return true
                }
            },
        )
        // Closing clears the query and reloads the plain folder. Returning false lets the
        // SearchView also run its default close behavior.
        searchView.setOnCloseListener {
            searchHandler.removeCallbacksAndMessages(null)
            searchQuery = ""
            loadMessages(showProgress = false)
            false
        }
    }

    private fun updateSearchVisibility() {
        // Search is offered only on the inbox tab.
        searchMenuItem?.isVisible = tabs.selectedTabPosition == 0
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance at the home button, which opens or closes the
        // drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return when (item.itemId) {
            R.id.action_home -> {
                NavigationHelper.openHub(this)
                true
            }
            R.id.action_mail_settings -> {
                settingsLauncher.launch(Intent(this, MailSettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showTab(position: Int) {
        // Any position other than 0 counts as the agenda.
        val inbox = position == 0
        refresh.visibility = if (inbox) View.VISIBLE else View.GONE
        list.visibility = if (inbox) View.VISIBLE else View.GONE
        agendaPanel.visibility = if (inbox) View.GONE else View.VISIBLE
        // The error view is shared; the agenda's notice does not stay over the inbox.
        if (inbox) errorView.visibility = View.GONE
        fab.setImageResource(
            if (inbox) android.R.drawable.ic_input_add else android.R.drawable.ic_menu_my_calendar,
        )
        updateSearchVisibility()
        updateToolbarTitle()
        // The first visit to the agenda loads with progress. Later visits show the cached events
        // again and scroll to today without a fetch.
        if (!inbox) {
            if (!agendaLoaded) {
                loadAgenda(showProgress = true)
            } else {
                displayAgendaEvents(scrollToToday = true)
            }
        }
    }

    private fun setupAgendaViewToggle() {
        // The toggle group also reports buttons being unchecked, so only the newly checked button
        // is acted on. Any id other than week or year means month.
        agendaViewToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            agendaViewMode = when (checkedId) {
                R.id.mail_agenda_view_week -> AgendaViewMode.WEEK
                R.id.mail_agenda_view_year -> AgendaViewMode.YEAR
                else -> AgendaViewMode.MONTH
            }
            updateAgendaPeriodLabel()
            // A new mode means a new date range, so the label is updated and events are fetched
            // again instead of reused.
            loadAgenda(showProgress = false)
        }
    }

    private fun updateAgendaPeriodLabel() {
        agendaPeriod.text = AgendaHelper.periodLabel(agendaViewMode)
    }

    private fun displayAgendaEvents(scrollToToday: Boolean) {
        val events = calendarEvents
        val mode = agendaViewMode
        val todayLabel = getString(R.string.mail_agenda_today)
        val items = AgendaHelper.buildListItems(events, mode, todayLabel)
        // Scrolling waits until the list diff is committed, so the target index refers to the new
        // items.
        agendaAdapter.submitList(items) {
            if (scrollToToday) {
                scrollAgendaToToday(items)
            }
        }
        // Only event rows count. If the items hold only other kinds of rows, the empty notice
        // still shows.
        if (items.none { it is AgendaListItem.EventItem }) {
            errorView.text = getString(R.string.mail_agenda_empty)
            errorView.visibility = View.VISIBLE
        } else {
            errorView.visibility = View.GONE
        }
    }

    private fun scrollAgendaToToday(items: List<AgendaListItem>) {
        val index = AgendaHelper.scrollTargetIndex(items, agendaViewMode)
        // post defers the scroll until the RecyclerView has laid out the new rows. An offset of 0
        // puts the target row at the top.
        agendaList.post {
            (agendaList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, 0)
        }
    }

    private fun onFabClick() {
        // On the inbox tab the FAB opens compose; on the agenda tab it opens a blank event dialog.
        if (tabs.selectedTabPosition == 0) {
            composeLauncher.launch(Intent(this, MailComposeActivity::class.java))
        } else {
            showEventDialog(null)
        }
    }

    private fun openMessage(message: MailMessageSummary) {
        // Falls back to INBOX when no folder has been set yet.
        val folder = currentFolder?.fullName ?: "INBOX"
        messageLauncher.launch(
            Intent(this, MailMessageDetailActivity::class.java)
                .putExtra("folder", folder)
                .putExtra("uid", message.uid),
        )
    }

    private fun ensureCredentialsAndLoad() {
        // Without a portal session nothing can be fetched, so only an error is shown.
        val session = AuthRepository.sessionId().orEmpty()
        if (session.isEmpty()) {
            showError(getString(R.string.portal_webmail_not_ready))
            return
        }
        credentials = MailCredentialsStore.load(this)
        // Stored credentials that use a legacy IMAP username are deleted, which forces a fresh
        // fetch below.
        if (credentials?.usesLegacyImapUsername() == true) {
            MailCredentialsStore.clear(this)
            credentials = null
        }
        // Stored credentials skip the network fetch and go straight to loading folders.
        credentials?.let {
            bindCredentials(it)
            loadFoldersAndInbox()
            return
        }
        showLoading(true)
        lifecycleScope.launch { ensureCredentialsAndLoadTask(session) }
    }

    private suspend fun ensureCredentialsAndLoadTask(sid: String) {
        // On success the credentials are saved, so the next start can skip this fetch.
        MailAppRepository.fetchCredentials(sid)
            .onSuccess { creds ->
                credentials = creds
                MailCredentialsStore.save(this, creds)
                bindCredentials(creds)
                loadFoldersAndInbox()
            }
            .onFailure { e ->
                showError(e.message ?: getString(R.string.mail_load_error))
            }
        showLoading(false)
    }

    private fun refreshCredentials() {
        val session = AuthRepository.sessionId().orEmpty()
        if (session.isEmpty()) return
        showLoading(true)
        lifecycleScope.launch { refreshCredentialsTask(session) }
    }

    private suspend fun refreshCredentialsTask(sid: String) {
        MailAppRepository.refreshCredentials(sid)
            .onSuccess { creds ->
                credentials = creds
                MailCredentialsStore.save(this, creds)
                bindCredentials(creds)
                Toast.makeText(this, R.string.mail_token_refreshed, Toast.LENGTH_SHORT).show()
                loadFoldersAndInbox()
            }
            .onFailure { e ->
                Toast.makeText(
                    this,
                    e.message ?: getString(R.string.mail_load_error),
                    Toast.LENGTH_LONG,
                ).show()
            }
        showLoading(false)
    }

    private fun bindCredentials(creds: MailAppCredentials) {
        // The drawer header shows the account's mail address.
        drawerAddress.text = creds.mailAddress
    }

    private fun selectFolder(folder: MailFolderInfo) {
        // Choosing the current folder again only closes the drawer, with no reload.
        if (currentFolder?.fullName == folder.fullName) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        // Pending deletes are committed while currentFolder still names the old folder, because
        // the commit reads it. Swapping these two lines would send the uids to the new folder.
        commitPendingDeletes()
        currentFolder = folder
        // Sent folders show recipients, and the unread marker follows the folder-count rule from
        // MailImapClient.
        updateFolderListMode(folder)
        folderAdapter.selectedFullName = folder.fullName
        updateToolbarTitle()
        drawerLayout.closeDrawer(GravityCompat.START)
        // Choosing a folder while on the agenda tab switches back to the inbox, and the tab
        // listener runs showTab.
        if (tabs.selectedTabPosition != 0) {
            tabs.getTabAt(0)?.select()
        }
        loadMessages(showProgress = true)
    }

    private fun updateToolbarTitle() {
        val folderName = currentFolder?.name
        // The folder name is the title only on the inbox tab with a folder set. Otherwise the
        // generic email title shows.
        toolbar.title =
            if (tabs.selectedTabPosition == 0 && folderName != null) {
                folderName
            } else {
                getString(R.string.mail_tab_email)
            }
    }

    private fun applySystemBarInsets() {
        // Because the window draws edge to edge, each listener pads or offsets its view by the bar
        // insets and returns them unconsumed, so the other views still receive them.
        val drawer = findViewById<View>(R.id.mail_drawer)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.updatePadding(top = bars.top)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(drawer) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.updatePadding(top = bars.top)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(fab) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val params = view.layoutParams as CoordinatorLayout.LayoutParams
            // Margins are in pixels. With a 48 px navigation bar, the FAB sits 68 px above the
            // bottom edge.
            params.bottomMargin = nav.bottom + 20
            params.marginEnd = nav.right + 20
            view.layoutParams = params
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(list) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Bottom padding keeps the last rows above the navigation bar, with 12 px added on top
            // of it.
            view.updatePadding(bottom = nav.bottom + 12)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(agendaList) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(bottom = nav.bottom + 12)
            insets
        }
    }

    private fun setupFolderDragReorder() {
        // Only up and down drags are allowed. The swipe directions are 0, so onSwiped never fires.
        val callback =
            object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                0,
            ) {
                // A long press on any folder row starts a drag.
                override fun isLongPressDragEnabled(): Boolean = true

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder,
                ): Boolean {
                    // Passes the adapter positions of the dragged row and the row it is over.
                    // Returning true confirms the move to ItemTouchHelper.
                    folderAdapter.moveItem(
                        viewHolder.bindingAdapterPosition,
                        target.bindingAdapterPosition,
                    )
                    return true
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
            }
        ItemTouchHelper(callback).attachToRecyclerView(drawerFolders)
    }

    private fun loadFoldersAndInbox() {
        // Without credentials, folders are not loaded.
        val creds = credentials ?: return
        showLoading(true)
        lifecycleScope.launch { loadFoldersAndInboxTask(creds) }
    }

    private suspend fun loadFoldersAndInboxTask(creds: MailAppCredentials) {
        // The outcome of creating the standard folders is not checked
        MailImapClient.ensureStandardFolders(creds)
        MailImapClient.listFolders(creds)
            .onSuccess { list ->
                val raw = list.ifEmpty {
                    listOf(MailFolderInfo("Inbox", "INBOX", 0, 0))
                }
                // The saved drag order is applied to the fresh server list by full name.
                folders = MailFolderOrderStore.applyOrder(
                    raw,
                    MailFolderOrderStore.load(this),
                )
                // INBOX is matched ignoring case; if there is no INBOX, the first folder is used.
                currentFolder = folders.find { it.fullName.equals("INBOX", ignoreCase = true) }
                    ?: folders.first()
                bindFolderDrawer()
                loadMessages(showProgress = true)
            }
            .onFailure { e ->
                // Fall back to the inbox so messages can still be loaded
                currentFolder = MailFolderInfo("Inbox", "INBOX", 0, 0)
                bindFolderDrawer()
                loadMessages(showProgress = true)
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        showLoading(false)
    }

    private fun bindFolderDrawer() {
        // Highlights the current folder and applies its list mode before the new folder list is
        // submitted and the title updated.
        currentFolder?.let {
            folderAdapter.selectedFullName = it.fullName
            updateFolderListMode(it)
        }
        folderAdapter.submitList(folders)
        updateToolbarTitle()
    }

    private fun updateFolderListMode(folder: MailFolderInfo) {
        // Both flags are set before the list loads, so rows bind with the right mode for the
        // folder.
        inboxAdapter.showRecipient = MailImapClient.isSentFolder(folder.fullName)
        inboxAdapter.hideUnreadIndicator = !MailImapClient.shouldShowFolderCounts(folder.fullName)
    }

    private fun loadMessages(showProgress: Boolean, allowAuthRetry: Boolean = true) {
        // Without credentials nothing loads. A missing folder defaults to INBOX.
        val creds = credentials ?: return
        val folder = currentFolder?.fullName ?: "INBOX"
        if (showProgress) {
            showLoading(true)
        }
        errorView.visibility = View.GONE
        // The query is captured now, so typing during the request does not change the search that
        // runs.
        val query = searchQuery
        lifecycleScope.launch { loadMessagesTask(query, creds, folder, allowAuthRetry) }
    }

    private suspend fun loadMessagesTask(query: String, creds: MailAppCredentials, folder: String, allowAuthRetry: Boolean) {
        // A non-blank query runs a server search in the folder; otherwise the whole folder is
        // fetched.
        val result = if (query.isNotBlank()) {
            MailImapClient.searchMessages(creds, folder, query)
        } else {
            MailImapClient.fetchMessages(creds, folder)
        }
        result
            .onSuccess { list -> applyLoadedMessages(list) }
            .onFailure { e ->
                handleMailError(e, allowAuthRetry) { loadMessages(showProgress = true, allowAuthRetry = false) }
            }
        // Both the progress view and the pull-to-refresh spinner are cleared whatever the outcome.
        showLoading(false)
        refresh.isRefreshing = false
    }

    private fun loadAgenda(showProgress: Boolean) {
        val creds = credentials ?: return
        // Accounts without CalDAV get a notice and an empty agenda, and nothing is fetched.
        if (!creds.caldavEnabled) {
            errorView.text = getString(R.string.mail_agenda_disabled)
            errorView.visibility = View.VISIBLE
            agendaAdapter.submitList(emptyList())
            return
        }
        if (showProgress) {
            showLoading(true)
        }
        errorView.visibility = View.GONE
        lifecycleScope.launch {
            // The calendar is looked up only once. A failure leaves calendarInfo null, so the next
            // load tries again.
            if (calendarInfo == null) {
                val calendars = CalDavClient.listCalendars(creds)
                // The first calendar is used. An empty list leaves calendarInfo null, and the
                // no-calendar notice below is shown.
                calendars.onSuccess { calendarInfo = it.firstOrNull() }
                calendars.onFailure { error ->
                    errorView.text =
                        error.message ?: getString(R.string.mail_agenda_error)
                    errorView.visibility = View.VISIBLE
                    showLoading(false)
                    agendaRefresh.isRefreshing = false
                    // return@launch skips the event fetch and the shared cleanup at the end, which
                    // is why the spinners are cleared here.
                    return@launch
                }
            }
            val calendar = calendarInfo
            if (calendar == null) {
                errorView.text = getString(R.string.mail_agenda_no_calendar)
                errorView.visibility = View.VISIBLE
                agendaAdapter.submitList(emptyList())
            } else {
                // AgendaHelper gives the start and end of the range for the current view mode.
                val (rangeStart, rangeEnd) = AgendaHelper.dateRange(agendaViewMode)
                val result =
                    CalDavClient.fetchEvents(
                        creds,
                        calendar,
                        rangeStart,
                        rangeEnd,
                    )
                result.onSuccess { events ->
                    calendarEvents = events
                    agendaLoaded = true
                    displayAgendaEvents(scrollToToday = true)
                }
                // A failed fetch empties the list but keeps the previous calendarEvents and
                // agendaLoaded values.
                result.onFailure { error ->
                    errorView.text =
                        error.message ?: getString(R.string.mail_agenda_error)
                    errorView.visibility = View.VISIBLE
                    agendaAdapter.submitList(emptyList())
                }
            }
            showLoading(false)
            agendaRefresh.isRefreshing = false
        }
    }

    private fun showEventDialog(existing: CalendarEvent?) {
        val creds = credentials ?: return
        val calendar = calendarInfo
        // Without a calendar there is nowhere to save, so an agenda load starts and the user has
        // to tap again once it finishes.
        if (calendar == null) {
            Toast.makeText(
                this,
                R.string.mail_agenda_loading,
                Toast.LENGTH_SHORT,
            ).show()
            loadAgenda(showProgress = true)
            return
        }
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_calendar_event, null)
        val titleEdit = dialogView.findViewById<TextInputEditText>(R.id.calendar_event_title)
        val locationEdit = dialogView.findViewById<TextInputEditText>(R.id.calendar_event_location)
        val descriptionEdit = dialogView.findViewById<TextInputEditText>(R.id.calendar_event_description)
        val startLabel = dialogView.findViewById<TextView>(R.id.calendar_event_start_label)
        val endLabel = dialogView.findViewById<TextView>(R.id.calendar_event_end_label)

        // A new event starts at the next full hour and lasts one hour (3,600,000 ms). An existing
        // event keeps its own times.
        var startMillis = existing?.startMillis ?: defaultStartMillis()
        var endMillis = existing?.endMillis ?: (startMillis + 3_600_000L)
        titleEdit.setText(existing?.title.orEmpty())
        locationEdit.setText(existing?.location.orEmpty())
        descriptionEdit.setText(existing?.description.orEmpty())
        updateTimeLabels(startLabel, endLabel, startMillis, endMillis)

        startLabel.setOnClickListener {
            pickDateTime(startMillis) { picked ->
                startMillis = picked
                // Moving the start to or past the end pushes the end to one hour after the new
                // start. Picking the end is not checked against the start.
                if (endMillis <= startMillis) {
                    endMillis = startMillis + 3_600_000L
                }
                updateTimeLabels(startLabel, endLabel, startMillis, endMillis)
            }
        }
        endLabel.setOnClickListener {
            pickDateTime(endMillis) { picked ->
                endMillis = picked
                updateTimeLabels(startLabel, endLabel, startMillis, endMillis)
            }
        }

        val dialog =
            MailDialogHelper.alertBuilder(this)
                .setTitle(
                    if (existing == null) {
                        R.string.mail_agenda_new
                    } else {
                        R.string.mail_agenda_edit
                    },
                )
                .setView(dialogView)
                .setPositiveButton(R.string.mail_save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .apply {
                    if (existing != null) {
                        // Delete is offered only for an existing event. The dialog closes at once,
                        // and the result arrives as a toast.
                        setNeutralButton(R.string.mail_delete) { _, _ ->
                            lifecycleScope.launch { deleteExistingEvent(creds, existing) }
                        }
                    }
                }
                .create()
        // The dialog's buttons exist only once it is shown, so the save listener is attached in
        // onShowListener.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val title =
                    titleEdit.text?.toString()?.trim().orEmpty()
                if (title.isBlank()) {
                    titleEdit.error = getString(R.string.mail_agenda_title_required)
                    return@setOnClickListener
                }
                // A new event gets an empty href, uid and etag; an edit reuses the existing
                // values.
                val event =
                    CalendarEvent(
                        existing?.href.orEmpty(),
                        existing?.uid.orEmpty(),
                        existing?.etag.orEmpty(),
                        title,
                        descriptionEdit.text?.toString()?.trim().orEmpty(),
                        locationEdit.text?.toString()?.trim().orEmpty(),
                        startMillis,
                        endMillis,
                        false,
                    )
                lifecycleScope.launch { saveEvent(creds, calendar, event, dialog) }
            }
        }
        dialog.show()
    }

    private suspend fun saveEvent(
        creds: MailAppCredentials,
        info: CalendarInfo,
        event: CalendarEvent,
        dialog: AlertDialog,
    ) {
        // Only a successful save dismisses the dialog and reloads the agenda quietly. On failure
        // the dialog stays open with the user's input.
        CalDavClient.saveEvent(creds, info, event).onSuccess {
            Toast.makeText(this, R.string.mail_agenda_saved, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            loadAgenda(false)
        }.onFailure { err ->
            Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
        }
    }

    private suspend fun deleteExistingEvent(creds: MailAppCredentials, existing: CalendarEvent) {
        // After a successful delete the agenda reloads quietly to drop the event.
        CalDavClient.deleteEvent(creds, existing).onSuccess {
            Toast.makeText(this, R.string.mail_agenda_deleted, Toast.LENGTH_SHORT).show()
            loadAgenda(false)
        }.onFailure { err ->
            Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun pickDateTime(initialMillis: Long, onPicked: (Long) -> Unit) {
        // Example in a zone five hours behind UTC: 23:30 local is 04:30 UTC on the next day, and
        // adding the -5 h offset gives 23:30 UTC on the local day, which is the day the picker
        // shows.
        val datePicker =
            MaterialDatePicker.Builder.datePicker()
                // The picker counts days in UTC, so it gets the local date as that day in UTC.
                .setSelection(initialMillis + TimeZone.getDefault().getOffset(initialMillis))
                .build()
        datePicker.addOnPositiveButtonClickListener { dateMillis ->
            // The picked day comes back as its UTC midnight; its date is set on the local calendar.
            val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = dateMillis }
            val calendar = Calendar.getInstance()
            // Year, month and day come from the UTC calendar. Hour and minute are copied from the
            // original time so the time picker starts there.
            calendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
            val initialCal = Calendar.getInstance().apply { timeInMillis = initialMillis }
            calendar.set(Calendar.HOUR_OF_DAY, initialCal.get(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, initialCal.get(Calendar.MINUTE))
            val timePicker =
                MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_24H)
                    .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                    .setMinute(calendar.get(Calendar.MINUTE))
                    .build()
            // Seconds and milliseconds are zeroed so picked times fall on whole minutes.
            // Cancelling either picker never calls onPicked, so the value stays unchanged.
            timePicker.addOnPositiveButtonClickListener {
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                calendar.set(Calendar.MINUTE, timePicker.minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                onPicked(calendar.timeInMillis)
            }
            timePicker.show(supportFragmentManager, "time")
        }
        datePicker.show(supportFragmentManager, "date")
    }

    private fun updateTimeLabels(
        startLabel: TextView,
        endLabel: TextView,
        startMillis: Long,
        endMillis: Long,
    ) {
        startLabel.text = getString(R.string.mail_agenda_start, formatDateTime(startMillis))
        endLabel.text = getString(R.string.mail_agenda_end, formatDateTime(endMillis))
    }

    private fun formatDateTime(millis: Long): String {
        // Formats as a medium date with a short time, using the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(millis)
    }

    private fun defaultStartMillis(): Long {
        // Rounds up to the next full hour. 14:37 becomes 15:00, and 23:20 becomes 00:00 on the
        // next day because add rolls the date forward.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        return calendar.timeInMillis
    }

    private fun handleMailError(error: Throwable, allowAuthRetry: Boolean, retry: () -> Unit) {
        // An error counts as an authentication failure only when its message contains
        // "authentication" in any letter case, and only while a retry is still allowed.
        if (error.message?.contains("authentication", ignoreCase = true) == true && allowAuthRetry) {
            retryAfterAuthFailure(retry)
            return
        }
        val message = error.message ?: getString(R.string.mail_load_error)
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    private fun retryAfterAuthFailure(onSuccess: () -> Unit) {
        val session = AuthRepository.sessionId().orEmpty()
        // Without a session no refresh is possible, so both spinners stop and a generic error
        // shows.
        if (session.isEmpty()) {
            showLoading(false)
            refresh.isRefreshing = false
            errorView.text = getString(R.string.mail_load_error)
            errorView.visibility = View.VISIBLE
            return
        }
        // The stored credentials are cleared and the field set to null before the refresh. If the
        // refresh fails they stay null, and later mail loads return early.
        MailCredentialsStore.clear(this)
        credentials = null
        lifecycleScope.launch { retryAfterAuthFailure(session, onSuccess) }
    }

    private suspend fun retryAfterAuthFailure(sid: String, onSuccess: () -> Unit) {
        MailAppRepository.refreshCredentials(sid).onSuccess { c ->
            credentials = c
            MailCredentialsStore.save(this, c)
            bindCredentials(c)
            // The caller's retry runs only after the new credentials are saved and bound.
            onSuccess()
        }.onFailure { err ->
            showLoading(false)
            refresh.isRefreshing = false
            errorView.text = err.message ?: getString(R.string.mail_load_error)
            errorView.visibility = View.VISIBLE
        }
    }

    private fun showLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun showError(message: String) {
        // Hides the progress view so a failure does not leave the spinner showing alongside the
        // message.
        showLoading(false)
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Length of the undo window. A new delete inside the window restarts the full 3000 ms.
         */
        private const val DELETE_UNDO_MS = 3000L
        /**
         * Quiet time after the last keystroke before a search load starts.
         */
        private const val SEARCH_DEBOUNCE_MS = 350L
    }
}
