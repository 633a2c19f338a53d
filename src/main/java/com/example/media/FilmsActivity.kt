/*
 * FilmsActivity shows a paged, filterable grid of movies loaded from MoviesRepository, with a
 * movie-request dialog and an admin badge in the toolbar. Search text (debounced), category chips,
 * the kids/regular toggle and swipe-to-refresh all go through reloadMovies. That method clears the
 * list and loads page 1 with catalog metadata. The scroll listener calls loadNextPage to append
 * later pages. The flags isLoading and loadingMore, with currentPage and totalPages, gate paging,
 * and pageJob lets a new first-page load cancel any load still running. Loaded movies go into the
 * movies list, and the grid items are rebuilt from it with each movie's watch progress.
 */
package com.example.media

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FilmsActivity : AppCompatActivity() {

    companion object {
        /**
         * Preferences file holding only the kids-mode flag here. It is read in onCreate and
         * written in setKidsModeEnabled.
         */
        private const val PREFS_CACHE = "films_cache"
        /**
         * Each keystroke reposts the reload, so it runs only after 320 ms without typing.
         */
        private const val SEARCH_DEBOUNCE_MS = 320L
        private const val KEY_KIDS_MODE_ENABLED = "kids_mode_enabled"
        /**
         * 2 × 60 × 1000 = 120000 ms. onResume rebuilds the menu, and with it the admin badge
         * count, at most once per two minutes.
         */
        private const val BADGE_REFRESH_INTERVAL_MS = 2 * 60 * 1000L
    }

    private val gridAdapter = MovieGridAdapter()
    /**
     * Holds every page loaded so far for the current query, mode and category. Grid items are
     * always derived from it, never edited directly.
     */
    private val movies = mutableListOf<Movie>()
    /**
     * 0 means nothing is loaded yet. loadNextPage stops once currentPage reaches totalPages, so
     * after page 3 of 3 no further request is made.
     */
    private var currentPage = 0
    private var totalPages = 0
    /**
     * isLoading covers first-page loads and loadingMore covers appends. While either is set, the
     * scroll listener and loadNextPage do nothing.
     */
    private var isLoading = false
    private var loadingMore = false
    /** The page load in flight; a first-page load cancels it, so an older answer never lands after a newer one. */
    private var pageJob: Job? = null
    /**
     * Stored trimmed. An empty string means no search filter.
     */
    private var currentQuery = ""
    /**
     * Either "all", one of the special ids built in renderCategoryChips ("__continue__",
     * "__rewatch__", "__overig__"), or a genre name.
     */
    private var selectedCategory = "all"
    private var kidsModeEnabled = false
    /**
     * Replaced only by first-page loads that return metadata, so appended pages never change the
     * chips.
     */
    private var catalogMeta: MovieCatalogMeta? = null
    /**
     * Starting at 0 makes the first onResume pass the interval check.
     */
    private var lastBadgeRefreshMs = 0L
    /**
     * Runs debounced search reloads on the main thread. Its callbacks are cleared on submit, on
     * close and in onDestroy, so a stale reload never fires.
     */
    private val searchHandler = Handler(Looper.getMainLooper())

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var loadMoreProgress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var error: TextView
    private lateinit var retry: View
    private lateinit var grid: RecyclerView
    private lateinit var kindGroup: MaterialButtonToggleGroup
    private lateinit var categoryChips: ChipGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keeps the status bar icons light, for the dark header drawn under them in edge-to-edge
        // mode.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_films)

        // Edge-to-edge lets content draw under the system bars. Padding the root by the bar insets
        // keeps the toolbar and grid clear of them. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.films_root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        refresh = findViewById(R.id.films_refresh)
        progress = findViewById(R.id.films_progress)
        loadMoreProgress = findViewById(R.id.films_load_more)
        empty = findViewById(R.id.films_empty)
        error = findViewById(R.id.films_error)
        retry = findViewById(R.id.films_retry)
        grid = findViewById(R.id.films_grid)
        kindGroup = findViewById(R.id.films_kind_group)
        categoryChips = findViewById(R.id.films_category_chips)

        val spanCount = gridSpanCount()
        val layoutManager = GridLayoutManager(this, spanCount)
        grid.layoutManager = layoutManager
        grid.adapter = gridAdapter
        grid.setHasFixedSize(false)

        // Start loading the next page once the user scrolls within six items of the end.
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Ignores upward scrolls and layout passes with no movement, and scrolls while a
                // load is already running.
                if (dy <= 0 || loadingMore || isLoading) return
                val last = layoutManager.findLastVisibleItemPosition()
                // Example: with 40 items the threshold is 34, so the load starts once item 34 is
                // the last visible. loadNextPage still checks the page count.
                if (last >= gridAdapter.itemCount - 6) {
                    loadNextPage()
                }
            }
        })

        gridAdapter.onMovieClick = { movie ->
            MovieActionsBottomSheet.newInstance(movie).show(supportFragmentManager, "movie_actions")
        }

        refresh.setColorSchemeResources(R.color.portal_gold)
        // The catalog cache is invalidated before the reload, so a pull-to-refresh does not just
        // reread cached pages.
        refresh.setOnRefreshListener {
            MoviesRepository.invalidateCatalogCache()
            reloadMovies(showBlockingLoader = false)
        }
        retry.setOnClickListener { reloadMovies(showBlockingLoader = false) }

        // Read before syncKindButtons and before the toggle listener is attached. The initial
        // check() therefore does not trigger setKidsModeEnabled or a second reload.
        kidsModeEnabled = getSharedPreferences(PREFS_CACHE, MODE_PRIVATE)
            .getBoolean(KEY_KIDS_MODE_ENABLED, false)
        syncKindButtons()

        kindGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val newKids = checkedId == R.id.films_kind_kids
            if (newKids != kidsModeEnabled) {
                setKidsModeEnabled(newKids, fromMenu = false)
            }
        }

        // The first load shows the full-screen spinner. Later reloads rely on the swipe indicator
        // or leave the grid blank while loading.
        reloadMovies(showBlockingLoader = true)
    }

    /**
     * Runs again after every invalidateOptionsMenu, which refetches the admin badge and rewires
     * the search view listeners.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_films, menu)
        updateKidsModeMenuState(menu.findItem(R.id.action_kids_mode))
        setupAccountActionView(menu.findItem(R.id.action_account))

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as? SearchView
        searchView?.queryHint = getString(R.string.search_films)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Drops any pending debounced reload, so submitting runs exactly one reload.
                searchHandler.removeCallbacksAndMessages(null)
                currentQuery = query?.trim().orEmpty()
                reloadMovies(showBlockingLoader = false)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                currentQuery = newText?.trim().orEmpty()
                // Debounce typing so a reload only runs once input pauses.
                searchHandler.removeCallbacksAndMessages(null)
                searchHandler.postDelayed({ reloadMovies(showBlockingLoader = false) }, SEARCH_DEBOUNCE_MS)
                return true
            }
        })
        // Returning false lets SearchView carry out its default close behavior after the query is
        // cleared.
        searchView?.setOnCloseListener {
            searchHandler.removeCallbacksAndMessages(null)
            currentQuery = ""
            reloadMovies(showBlockingLoader = false)
            false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_home -> {
            NavigationHelper.openHub(this)
            true
        }
        R.id.action_kids_mode -> {
            setKidsModeEnabled(!kidsModeEnabled, fromMenu = true)
            true
        }
        R.id.action_movie_request -> {
            showMovieRequestDialog()
            true
        }
        // Reached when the account item has no action view. Otherwise setupAccountActionView's
        // click listener opens the same screen.
        R.id.action_account -> {
            startActivity(Intent(this, AccountActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds grid items so progress bars reflect playback that happened in another screen.
        refreshGridProgress()
        val now = System.currentTimeMillis()
        if (now - lastBadgeRefreshMs >= BADGE_REFRESH_INTERVAL_MS) {
            lastBadgeRefreshMs = now
            invalidateOptionsMenu()
        }
    }

    override fun onDestroy() {
        searchHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun gridSpanCount(): Int {
        val widthDp = resources.configuration.screenWidthDp
        // Assumes about 150 dp per column. 411 dp gives 2, 900 dp gives 6 (clamped to 5), and 250
        // dp gives 1 (raised to 2).
        return (widthDp / 150).coerceIn(2, 5)
    }

    private fun reloadMovies(showBlockingLoader: Boolean) {
        currentPage = 0
        totalPages = 0
        movies.clear()
        // Empties the grid right away so items from the previous filter are not shown while page 1
        // loads.
        gridAdapter.submitList(emptyList())
        loadPage(page = 1, append = false, showBlockingLoader, includeMeta = true)
    }

    private fun loadNextPage() {
        // Example: with currentPage 2 and totalPages 5 this requests page 3. At 5 of 5 it returns
        // without loading.
        if (loadingMore || isLoading || currentPage >= totalPages) return
        loadPage(page = currentPage + 1, append = true, showBlockingLoader = false, includeMeta = false)
    }

    private fun loadPage(
        page: Int,
        append: Boolean,
        showBlockingLoader: Boolean,
        includeMeta: Boolean
    ) {
        // Without a session no request is made. The error panel shows and the swipe indicator
        // stops, while the loading flags stay as they were.
        val sid = AuthRepository.sessionId()?.trim().orEmpty()
        if (sid.isEmpty()) {
            showError(getString(R.string.films_load_error))
            refresh.isRefreshing = false
            return
        }

        // Appending keeps the grid visible and shows only the small spinner at the bottom.
        if (append) {
            loadingMore = true
            loadMoreProgress.visibility = View.VISIBLE
        } else {
            // pageJob also holds append jobs, so a reload cancels a pending append too. A
            // cancelled job never reaches its own reset code, which is why loadingMore and the
            // bottom spinner are reset here.
            pageJob?.cancel()
            loadingMore = false
            loadMoreProgress.visibility = View.GONE
            isLoading = true
            if (showBlockingLoader) {
                progress.visibility = View.VISIBLE
            }
            error.visibility = View.GONE
            retry.visibility = View.GONE
            empty.visibility = View.GONE
            grid.visibility = View.GONE
        }

        pageJob = lifecycleScope.launch {
            // Query, mode and category are read when the coroutine starts. Later changes start a
            // new reload, which cancels this one instead of altering it.
            val result = MoviesRepository.loadMoviesPage(
                sessionId = sid,
                page = page,
                query = currentQuery,
                kidsMode = kidsModeParam(),
                category = selectedCategory,
                includeMeta = includeMeta,
                appContext = applicationContext
            )
            // Flags and spinners are reset before the result is examined, so both success and
            // failure leave the screen ready for the next load.
            if (append) {
                loadingMore = false
                loadMoreProgress.visibility = View.GONE
            } else {
                isLoading = false
                progress.visibility = View.GONE
                refresh.isRefreshing = false
            }

            result.fold(
                onSuccess = { catalogPage ->
                    currentPage = catalogPage.page
                    totalPages = catalogPage.pages
                    if (includeMeta && catalogPage.meta != null) {
                        // Forces the continue chip on whenever local playback progress lists any
                        // movies to continue, even if the server reported none.
                        catalogMeta = if (PlaybackProgressStore.getContinueWatchingMovieIds(applicationContext).isNotEmpty()) {
                            catalogPage.meta.copy(hasContinue = true)
                        } else {
                            catalogPage.meta
                        }
                        renderCategoryChips()
                    }
                    if (append) {
                        movies.addAll(catalogPage.movies)
                    } else {
                        // Cleared again, so a first-page result alone makes up the list even if
                        // items were added after reloadMovies cleared it.
                        movies.clear()
                        movies.addAll(catalogPage.movies)
                    }
                    if (movies.isEmpty()) {
                        showEmpty()
                    } else {
                        empty.visibility = View.GONE
                        error.visibility = View.GONE
                        retry.visibility = View.GONE
                        grid.visibility = View.VISIBLE
                        submitGridItems()
                        // Only the newly loaded page's movies are passed for poster prefetch, not
                        // the whole list.
                        PosterCacheWarmer.warmPriority(applicationContext, catalogPage.movies)
                    }
                },
                onFailure = { e ->
                    if (movies.isEmpty()) {
                        showError(e.message ?: getString(R.string.films_load_error))
                    } else {
                        Toast.makeText(
                            this@FilmsActivity,
                            e.message ?: getString(R.string.films_load_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }

    /**
     * Value sent to the repository as the kids-mode parameter.
     */
    private fun kidsModeParam(): String = if (kidsModeEnabled) "kids" else "regular"

    private fun submitGridItems() {
        // Progress is read from PlaybackProgressStore each time, so every submit reflects the
        // latest stored position.
        val items = movies.map { movie ->
            MovieGridItem(movie, PlaybackProgressStore.getWatchProgressFraction(this, movie.id))
        }
        gridAdapter.submitList(items)
    }

    private fun refreshGridProgress() {
        if (movies.isEmpty()) return
        submitGridItems()
    }

    private fun renderCategoryChips() {
        val meta = catalogMeta
        // The group listener is cleared before the chips are rebuilt. Selection is handled by each
        // chip's own click listener instead.
        categoryChips.setOnCheckedStateChangeListener(null)
        categoryChips.removeAllViews()
        val entries = buildList {
            add(ChipSpec("all", getString(R.string.films_cat_all)))
            if (meta?.hasContinue == true) {
                add(
                    ChipSpec(
                        "__continue__",
                        getString(R.string.films_content_today)
                    )
                )
            }
            if (meta?.hasRewatch == true) {
                add(ChipSpec("__rewatch__", getString(R.string.films_cat_rewatch)))
            }
            meta?.genres?.forEach { add(ChipSpec(it.genre, it.genre)) }
            if (meta?.hasOverig == true) {
                add(ChipSpec("__overig__", getString(R.string.films_cat_other)))
            }
        }
        // Fall back to "all" when the previously selected category no longer exists.
        val validIds = entries.map { it.id }.toSet()
        if (selectedCategory !in validIds) {
            selectedCategory = "all"
        }
        for (entry in entries) {
            val chip = Chip(this).apply {
                // Chip's constructor takes a style attribute, not a style, so the choice style is
                // applied through its drawable.
                setChipDrawable(
                    ChipDrawable.createFromAttributes(
                        this@FilmsActivity,
                        null,
                        0,
                        com.google.android.material.R.style.Widget_MaterialComponents_Chip_Choice
                    )
                )
                id = View.generateViewId()
                text = entry.label
                tag = entry.id
                isCheckable = true
                isClickable = true
                // Only the chip matching selectedCategory, already reset to "all" if it vanished,
                // starts checked.
                isChecked = entry.id == selectedCategory
                setTextColor(getColor(R.color.portal_gold_light))
                chipStrokeColor = ContextCompat.getColorStateList(
                    this@FilmsActivity,
                    R.color.portal_border_gold
                )
                // Converts 1 dp to pixels. At density 2.75 the stroke is 2.75 px.
                chipStrokeWidth = 1f * resources.displayMetrics.density
                setOnClickListener {
                    // Tapping the already selected category does not reload.
                    if (selectedCategory == entry.id) return@setOnClickListener
                    selectedCategory = entry.id
                    // Sets every chip's checked state from selectedCategory, so the previously
                    // selected chip is unchecked before the reload starts.
                    syncCategoryChipSelection()
                    reloadMovies(showBlockingLoader = false)
                }
            }
            categoryChips.addView(chip)
        }
    }

    private fun syncCategoryChipSelection() {
        for (i in 0 until categoryChips.childCount) {
            val chip = categoryChips.getChildAt(i) as? Chip ?: continue
            // Chips carry their category id as the tag, so the comparison is between that id and
            // selectedCategory.
            chip.isChecked = chip.tag == selectedCategory
        }
    }

    private fun showEmpty() {
        // A search query takes priority over kids mode when choosing the empty-state message.
        empty.text = when {
            currentQuery.isNotBlank() ->
                getString(R.string.films_empty_search, currentQuery)
            kidsModeEnabled -> getString(R.string.films_empty_kids)
            else -> getString(R.string.films_empty)
        }
        empty.visibility = View.VISIBLE
        grid.visibility = View.GONE
        error.visibility = View.GONE
        retry.visibility = View.GONE
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
        retry.visibility = View.VISIBLE
        empty.visibility = View.GONE
        grid.visibility = View.GONE
    }

    private fun setKidsModeEnabled(enabled: Boolean, fromMenu: Boolean) {
        // Updated before syncKindButtons, so the toggle listener sees no change and does not call
        // back into this method.
        kidsModeEnabled = enabled
        getSharedPreferences(PREFS_CACHE, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_KIDS_MODE_ENABLED, enabled)
            .apply()
        // Categories can differ between modes, so the selection returns to "all" before the
        // reload.
        selectedCategory = "all"
        syncKindButtons()
        updateKidsModeMenuState()
        reloadMovies(showBlockingLoader = false)
        if (fromMenu) {
            Toast.makeText(
                this,
                getString(if (enabled) R.string.menu_kids_mode_on else R.string.menu_kids_mode_off),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun syncKindButtons() {
        kindGroup.check(
            if (kidsModeEnabled) R.id.films_kind_kids else R.id.films_kind_regular
        )
    }

    private fun updateKidsModeMenuState(item: MenuItem? = null) {
        // Called without an item after the menu exists, so it looks up the kids-mode item through
        // the toolbar's menu.
        val kidsItem = item ?: findViewById<MaterialToolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_kids_mode)
        kidsItem?.isChecked = kidsModeEnabled
        kidsItem?.title = getString(
            if (kidsModeEnabled) R.string.menu_kids_mode_on else R.string.menu_kids_mode_off
        )
        // mutate() gives this icon its own drawable state, so the tint is not shared with other
        // users of the same drawable resource.
        kidsItem?.icon?.mutate()?.setTint(if (kidsModeEnabled) Color.WHITE else Color.parseColor("#666666"))
        kidsItem?.icon?.alpha = 255
    }

    private fun setupAccountActionView(accountItem: MenuItem?) {
        // The account item uses a custom action view, and taps land on that view, so it gets its
        // own listener for opening AccountActivity.
        val actionView = accountItem?.actionView ?: return
        actionView.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        val badgeView = actionView.findViewById<TextView>(R.id.menu_account_badge)
        refreshAdminRequestBadge(badgeView)
    }

    private fun refreshAdminRequestBadge(badgeView: TextView?) {
        badgeView ?: return
        // Non-admins never trigger the count request, and their badge stays hidden.
        if (!AuthRepository.isCurrentUserAdmin()) {
            badgeView.visibility = View.GONE
            return
        }
        lifecycleScope.launch {
            updateAdminRequestBadge(badgeView)
        }
    }

    /**
     * Shows the number of open movie requests on the account action's badge; hidden at 0 or when
     * the count can't be fetched.
     */
    private suspend fun updateAdminRequestBadge(badgeView: TextView) {
        val count = MovieRequestRepository
            .fetchOpenRequestCount(AuthRepository.sessionId()?.trim().orEmpty())
            .getOrDefault(0)
        badgeView.text = count.toString()
        badgeView.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * Sends the request. On success a confirmation shows and the dialog closes; on failure the
     * error shows and the send button is enabled again.
     */
    private suspend fun submitMovieRequest(
        sessionId: String,
        title: String,
        year: Int?,
        sendButton: Button,
        context: Context,
        dialog: DialogInterface
    ) {
        MovieRequestRepository.submitRequest(sessionId, title, year).fold(
            onSuccess = {
                Toast.makeText(context, R.string.movie_request_success, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            },
            onFailure = { e ->
                Toast.makeText(
                    context,
                    e.message ?: context.getString(R.string.movie_request_error),
                    Toast.LENGTH_LONG
                ).show()
                sendButton.isEnabled = true
            }
        )
    }

    private fun showMovieRequestDialog() {
        // A request needs a session id. Without one, only a toast is shown and no dialog opens.
        val sid = AuthRepository.sessionId()?.trim().orEmpty()
        if (sid.isEmpty()) {
            Toast.makeText(this, R.string.films_load_error, Toast.LENGTH_SHORT).show()
            return
        }
        // Inflated with the dialog theme so the text fields are styled to match the dialog.
        val contentView = LayoutInflater
            .from(ContextThemeWrapper(this, R.style.Theme_Media_AlertDialog))
            .inflate(R.layout.dialog_movie_request, null)

        val titleLayout = contentView.findViewById<TextInputLayout>(R.id.layout_request_title)
        val yearLayout = contentView.findViewById<TextInputLayout>(R.id.layout_request_year)
        val titleInput = contentView.findViewById<TextInputEditText>(R.id.input_request_title)
        val yearInput = contentView.findViewById<TextInputEditText>(R.id.input_request_year)

        val dialog = MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setTitle(R.string.movie_request_dialog_title)
            .setMessage(R.string.movie_request_dialog_message)
            .setView(contentView)
            .setPositiveButton(R.string.movie_request_send, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // The positive button gets its own listener so invalid input keeps the dialog open.
        dialog.setOnShowListener {
            val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positive.setTextColor(ContextCompat.getColor(this, R.color.portal_gold))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.streaming_text_muted))
            positive.setOnClickListener {
                titleLayout.error = null
                yearLayout.error = null
                val title = titleInput.text?.toString()?.trim().orEmpty()
                val yearRaw = yearInput.text?.toString()?.trim().orEmpty()
                if (title.isEmpty()) {
                    titleLayout.error = getString(R.string.movie_request_title_required)
                    return@setOnClickListener
                }
                // An empty year is allowed and sent as null. "1999" becomes 1999. "1800", "2150"
                // and "abc" all become null and show the year error.
                val year = when {
                    yearRaw.isEmpty() -> null
                    else -> yearRaw.toIntOrNull()?.takeIf { it in 1888..2100 }
                }
                if (yearRaw.isNotEmpty() && year == null) {
                    yearLayout.error = getString(R.string.movie_request_year_invalid)
                    return@setOnClickListener
                }
                // Disabled while the request runs to prevent double submission. submitMovieRequest
                // enables it again only on failure, since success closes the dialog.
                positive.isEnabled = false
                lifecycleScope.launch {
                    submitMovieRequest(sid, title, year, positive, this@FilmsActivity, dialog)
                }
            }
        }
        dialog.show()
    }

    /**
     * The id becomes the chip's tag and is compared with selectedCategory. The label is the
     * visible text, and genres use their name for both.
     */
    private data class ChipSpec(val id: String, val label: String)
}
