/*
 * Robolectric tests for FilmsActivity against the PortalStub: paging, load errors and refresh,
 * debounced and out-of-order search, kids mode, category chips, the movie sheet, the request
 * dialog and the admin badge. The open helper builds the activity and blocks until the first load
 * ends in posters, the empty text or the error view, so each test starts from a settled screen.
 * Most checks read MovieGridAdapter.currentList through movies and titles instead of the laid-out
 * rows. The one test that swaps a stub route puts the original handler back in a finally block.
 */
package com.example.media

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.media.stubs.MovieRequestRecord
import com.example.media.TestEnv.SERVER_WAIT
import com.example.media.stubs.PortalStub
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilmsTest {

    /**
     * Waits for any of three end states, so the same helper serves tests expecting posters, an
     * empty result or an error.
     */
    private fun open(): ActivityController<FilmsActivity> =
        Robolectric.buildActivity(FilmsActivity::class.java).setup().also { c ->
            TestEnv.waitUntil(message = "first page") { titles(c.get()).isNotEmpty() || visible(c.get(), R.id.films_empty) || visible(c.get(), R.id.films_error) }
        }

    private fun grid(a: FilmsActivity) = a.findViewById<RecyclerView>(R.id.films_grid)
    /**
     * currentList is the list handed to the adapter, so counts include rows not yet laid out.
     */
    private fun movies(a: FilmsActivity) = (grid(a).adapter as MovieGridAdapter).currentList.map { it.movie }
    private fun titles(a: FilmsActivity) = movies(a).map { it.title }
    /**
     * Reads the view's own visibility rather than isShown, so a parent's visibility does not
     * affect this check.
     */
    private fun visible(a: FilmsActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun menu(a: FilmsActivity) = a.findViewById<MaterialToolbar>(R.id.toolbar).menu

    /**
     * first throws NoSuchElementException when no chip carries the label, failing the test at
     * once.
     */
    private fun chip(a: FilmsActivity, label: String): Chip {
        val group = a.findViewById<ChipGroup>(R.id.films_category_chips)
        return (0 until group.childCount).map { group.getChildAt(it) as Chip }.first { it.text == label }
    }

    @Test
    fun hubOpensFilmsWithFirstPagePostersAndScrollLoadsTheRest() {
        TestEnv.stub
        TestEnv.login("tester")
        val hub = Robolectric.buildActivity(HubActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.hub_tile_media).performClick()
        val intent = shadowOf(hub).nextStartedActivity
        assertEquals(FilmsActivity::class.java.name, intent.component?.className)
        val a = Robolectric.buildActivity(FilmsActivity::class.java, intent).setup().get()
        // The first page holds 36 movies.
        TestEnv.waitUntil(message = "first page") { movies(a).size == 36 }
        // Kids movies are kept out of the regular grid.
        assertTrue(movies(a).none { it.isKidsMovie })
        // the first card gets its poster from the stand-in
        TestEnv.waitUntil(message = "poster") {
            grid(a).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.grid_poster)?.drawable != null
        }
        // One very large scroll reaches the grid's end and brings the second page; 42 after it
        // means that page added 6.
        grid(a).scrollBy(0, 100_000)
        TestEnv.waitUntil(message = "second page") { movies(a).size == 42 }
        // 42 distinct ids prove appending page 2 added no duplicates.
        assertEquals(42, movies(a).map { it.id }.toSet().size)
        // past the last page scrolling asks for nothing more
        grid(a).scrollBy(0, 100_000)
        // The load-more indicator hidden with the count still 42 shows the grid stopped after the
        // last page.
        TestEnv.waitUntil { !visible(a, R.id.films_load_more) }
        assertEquals(42, movies(a).size)
    }

    @Test
    fun failedLoadShowsErrorRetryAndPullToRefreshReload() {
        TestEnv.stub
        // A session id the stub does not know makes the first load fail with the session error
        // text.
        AuthRepository.storeSession("expired-session", PortalUser("tester", null, null, false, true))
        val a = open().get()
        assertTrue(visible(a, R.id.films_error) && visible(a, R.id.films_retry))
        assertEquals("Sessie ongeldig of verlopen", text(a.window.decorView, R.id.films_error))
        // A real login first, so the retry below succeeds and fills the grid.
        TestEnv.login("tester")
        a.findViewById<View>(R.id.films_retry).performClick()
        TestEnv.waitUntil(message = "grid after retry") { movies(a).size == 36 }
        assertFalse(visible(a, R.id.films_error))
        // pull-to-refresh: the layout's own listener (a drag can't be replayed here) reloads page 1
        val refresh = a.findViewById<SwipeRefreshLayout>(R.id.films_refresh)
        // Page 2 is loaded first so the refresh can be seen dropping back to 36, page 1 only.
        grid(a).scrollBy(0, 100_000)
        TestEnv.waitUntil(message = "second page") { movies(a).size == 42 }
        // Set to true so that waiting for it to turn false proves the refresh finished.
        refresh.isRefreshing = true
        // mListener is a private field of the library class; if it is renamed, getDeclaredField
        // throws NoSuchFieldException here.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestEnv.waitUntil(message = "refreshed") { !refresh.isRefreshing && movies(a).size == 36 }
    }

    @Test
    fun searchShowsOnlyMatchesAfterDebounceAndEmptyTextForNone() {
        TestEnv.stub
        TestEnv.login("tester")
        val a = open().get()
        // The SearchView exists only once the action view is expanded.
        val item = menu(a).findItem(R.id.action_search)
        item.expandActionView()
        val search = item.actionView as SearchView
        // submit false takes only the text-change path; idleFor moves the paused main looper 400
        // ms ahead so the debounced search runs.
        search.setQuery("zeewolf", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        TestEnv.waitUntil(message = "search result") { titles(a) == listOf("De Zeewolf") }
        // submit true searches at once; no title matches this query.
        search.setQuery("qqxyz", true)
        TestEnv.waitUntil(message = "empty search") { visible(a, R.id.films_empty) }
        // The empty text names the query, filled in through the string's format argument.
        assertEquals(a.getString(R.string.films_empty_search, "qqxyz"), text(a.window.decorView, R.id.films_empty))
        assertFalse(visible(a, R.id.films_grid))
    }

    @Test
    fun olderSearchAnsweringLastDoesNotReplaceNewerResults() {
        val stub = TestEnv.stub
        TestEnv.login("tester")
        val a = open().get()
        // The stub route that answers movie list and search requests.
        val path = "/backend/get_verified_movies.php"
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // lateinit lets the new handler call the one it replaces: route returns the previous
        // handler, which is stored in movies before any request reaches the lambda.
        lateinit var movies: (PortalStub.Call) -> Unit
        movies = stub.route(path) { call ->
            if (call.str("q") != "zeewolf") return@route movies(call)
            // asked marks the zeewolf request reaching the stub, release holds it, answered marks
            // its reply sent.
            asked.countDown()
            release.await(SERVER_WAIT, TimeUnit.MILLISECONDS)
            movies(call)
            answered.countDown()
        }!!
        try {
            val item = menu(a).findItem(R.id.action_search)
            item.expandActionView()
            val search = item.actionView as SearchView
            search.setQuery("zeewolf", true)
            // The newer search is sent only while the older one is held, so the older one answers
            // last.
            assertTrue(asked.await(SERVER_WAIT, TimeUnit.MILLISECONDS))
            search.setQuery("rode", true)
            TestEnv.waitUntil(message = "newer result") { titles(a) == listOf("Rode Maan") }
            // The held zeewolf answer is let go only after rode's result is on screen.
            release.countDown()
            assertTrue(answered.await(SERVER_WAIT, TimeUnit.MILLISECONDS))
            // About 1 s (25 × 40 ms) of idling lets the late answer reach the UI; the grid must
            // still show only Rode Maan.
            repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40) }
            assertEquals(listOf("Rode Maan"), titles(a))
        } finally {
            // Released again so a failed assertion cannot leave the stub's handler waiting up to
            // SERVER_WAIT, then the original route is put back.
            release.countDown()
            stub.route(path, movies)
        }
    }

    @Test
    fun kidsModeShowsOnlyKidsMoviesSurvivesRestartAndMenuTurnsItOff() {
        TestEnv.stub
        TestEnv.login("tester")
        val c = open()
        // The kids toggle loads a grid of 12, all kids movies.
        c.get().findViewById<View>(R.id.films_kind_kids).performClick()
        TestEnv.waitUntil(message = "kids grid") { movies(c.get()).size == 12 }
        assertTrue(movies(c.get()).all { it.isKidsMovie })

        // a fresh start (no saved view state) reads the mode kept on the device
        c.pause().stop().destroy()
        // A new controller, not a recreate, so the checked kids button below must come from what
        // the device kept.
        val b = open().get()
        TestEnv.waitUntil(message = "kids grid after restart") { movies(b).size == 12 && movies(b).all { it.isKidsMovie } }
        assertTrue(b.findViewById<com.google.android.material.button.MaterialButton>(R.id.films_kind_kids).isChecked)

        // The menu item turns kids mode off with a toast and brings back the 36-movie regular
        // grid.
        shadowOf(b).clickMenuItem(R.id.action_kids_mode)
        assertEquals(b.getString(R.string.menu_kids_mode_off), ShadowToast.getTextOfLatestToast())
        TestEnv.waitUntil(message = "regular grid") { movies(b).size == 36 && movies(b).none { it.isKidsMovie } }
    }

    @Test
    fun categoryChipsFilterByGenreOtherAndProgress() {
        val stub = TestEnv.stub
        // A user of its own, so the progress saved below is the only progress its chips see.
        val user = "films-progress"
        stub.addUser(PortalStub.User(user, "secret", null))
        val sid = TestEnv.login(user)
        // runBlocking calls the suspend repository directly; getOrThrow fails the test if the stub
        // refuses a save.
        runBlocking {
            // server progress: 2 part-watched, 7 only 5 s, 13 finished, 43 is a kids movie
            MoviesRepository.saveWatchProgress(sid, 2, 600, 5400, false).getOrThrow()
            MoviesRepository.saveWatchProgress(sid, 7, 5, 5400, false).getOrThrow()
            MoviesRepository.saveWatchProgress(sid, 13, 5400, 5400, true).getOrThrow()
            MoviesRepository.saveWatchProgress(sid, 43, 60, null, false).getOrThrow()
        }
        // positions kept on the device: 9 at 15 s counts, 14 at 9.999 s does not
        val appContext = org.robolectric.RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the positions are stored before open reads them; the key
        // names are the ones the app reads.
        appContext.getSharedPreferences("playback_progress", Context.MODE_PRIVATE).edit()
            .putStringSet("continue_watching_ids", setOf("9", "14"))
            .putLong("position_ms_9", 15_000).putLong("position_ms_14", 9_999).commit()
        val a = open().get()

        // Genre chips are found by their label text; set comparison ignores order.
        chip(a, "Western").performClick()
        TestEnv.waitUntil(message = "western") { titles(a).toSet() == setOf("Oost-West", "Stof en Kruit", "Gouden Zand") }
        chip(a, a.getString(R.string.films_cat_other)).performClick()
        TestEnv.waitUntil(message = "overig") { titles(a).toSet() == setOf("Ruis", "Losse Eindjes", "Het Archief") }
        chip(a, a.getString(R.string.films_content_today)).performClick()
        // List equality here: Continue watching must also keep this order.
        TestEnv.waitUntil(message = "continue") { titles(a) == listOf("Stille Haven", "Nachtdienst") }
        chip(a, a.getString(R.string.films_cat_rewatch)).performClick()
        TestEnv.waitUntil(message = "rewatch") { titles(a) == listOf("De Dijkgraaf") }
    }

    @Test
    fun movieSheetShowsDetailsPosterAndNotReadyNotice() {
        TestEnv.stub
        TestEnv.login("tester")
        val a = open().get()
        // Scrolls the item into a bound row, clicks it and waits until the fragment tagged
        // movie_actions has a view.
        fun sheetFor(position: Int): View {
            grid(a).scrollToPosition(position)
            TestEnv.waitUntil { grid(a).findViewHolderForAdapterPosition(position) != null }
            grid(a).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            lateinit var view: View
            TestEnv.waitUntil(message = "sheet") {
                (a.supportFragmentManager.findFragmentByTag("movie_actions") as? MovieActionsBottomSheet)?.view?.also { view = it } != null
            }
            return view
        }
        val ready = sheetFor(0)
        assertEquals("De Zeewolf", text(ready, R.id.sheet_title))
        // Meta joins the year and genres with a middle dot.
        assertEquals("1998 · Avontuur · Actie", text(ready, R.id.sheet_meta))
        assertEquals("Een visser jaagt op een legendarische wolf.", text(ready, R.id.sheet_description))
        // A playable movie hides the unavailable notice.
        assertEquals(View.GONE, ready.findViewById<View>(R.id.sheet_unavailable).visibility)
        TestEnv.waitUntil(message = "sheet poster") { ready.findViewById<ImageView>(R.id.sheet_poster).drawable != null }
        (a.supportFragmentManager.findFragmentByTag("movie_actions") as MovieActionsBottomSheet).dismissNow()

        // The first sheet was removed with dismissNow, so findFragmentByTag finds the new one.
        val notReady = sheetFor(2)
        assertEquals("Rode Maan", text(notReady, R.id.sheet_title))
        // The item at position 2 has no stream, so the sheet shows the notice.
        assertEquals(View.VISIBLE, notReady.findViewById<View>(R.id.sheet_unavailable).visibility)
        assertEquals(a.getString(R.string.movie_stream_unavailable), text(notReady, R.id.sheet_unavailable))
    }

    @Test
    fun movieRequestDialogChecksInputAndSendsToStandIn() {
        val stub = TestEnv.stub
        TestEnv.login("tester")
        val a = open().get()
        shadowOf(a).clickMenuItem(R.id.action_movie_request)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The same positive button is clicked three times: invalid input keeps the dialog open.
        val send = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val titleLayout = dialog.findViewById<TextInputLayout>(R.id.layout_request_title)!!
        val yearLayout = dialog.findViewById<TextInputLayout>(R.id.layout_request_year)!!
        // A random title lets single find exactly this request in the shared stub.
        val title = "Verzoekfilm ${UUID.randomUUID()}"

        // An empty title is refused with an error on its layout.
        send.performClick()
        assertEquals(a.getString(R.string.movie_request_title_required), titleLayout.error)
        titleLayout.editText!!.setText(title)
        // 1887 is refused as a year; no request with this title in the stub shows nothing was
        // sent.
        yearLayout.editText!!.setText("1887")
        send.performClick()
        assertEquals(a.getString(R.string.movie_request_year_invalid), yearLayout.error)
        assertTrue(stub.movieRequests.none { it.title == title })

        yearLayout.editText!!.setText("1999")
        send.performClick()
        TestEnv.waitUntil(message = "request sent") { !dialog.isShowing }
        assertEquals(a.getString(R.string.movie_request_success), ShadowToast.getTextOfLatestToast())
        val sent = stub.movieRequests.single { it.title == title }
        // The year text arrives as the number 1999, sent under the logged-in user.
        assertEquals("tester" to 1999, sent.username to sent.year)
    }

    @Test
    fun adminSeesOpenRequestCountOnBadgeAndAccountActionOpensAccount() {
        val stub = TestEnv.stub
        // Adds an open request so at least one is counted.
        stub.movieRequests.add(MovieRequestRecord("tester", "Badgefilm ${UUID.randomUUID()}", null))
        TestEnv.login("admin")
        val a = open().get()
        // The account item has its own action view, which holds the badge and takes the click.
        val action = menu(a).findItem(R.id.action_account).actionView!!
        val badge = action.findViewById<TextView>(R.id.menu_account_badge)
        TestEnv.waitUntil(message = "badge") { badge.visibility == View.VISIBLE }
        // Compared with the stub's count at this moment, since other tests may also have added
        // open requests.
        assertEquals(stub.movieRequests.count { it.status == "open" }.toString(), badge.text.toString())
        action.performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
