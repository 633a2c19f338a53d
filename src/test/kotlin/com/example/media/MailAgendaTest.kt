/*
 * Tests MailActivity's agenda tab end to end against a live CalDAV server at MAILTEST_CALDAV_URL
 * or a default address, with the app logged in on the PortalStub. Each test seeds events by
 * PUTting iCalendar text straight to the server, opens the agenda with openAgenda, then checks
 * both AgendaAdapter's items and the server's own copy read back by a REPORT query. Every event
 * title and file name carries the token tok, and cleanUp deletes all server events whose text
 * contains it and turns CalDAV back on, so tests share one calendar without seeing each other's
 * events.
 */
package com.example.media

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.media.TestEnv.SERVER_WAIT
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MailActivity's agenda tab against Radicale, as the hub opens MailActivity. */
@RunWith(RobolectricTestRunner::class)
class MailAgendaTest {
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own 8-character
     * token.
     */
    private val tok = UUID.randomUUID().toString().take(8)
    private val calUrl = System.getenv("MAILTEST_CALDAV_URL") ?: "http://127.0.0.1:5232/tester/calendar/"
    private val http = OkHttpClient()
    /**
     * Today's 12:00:00.000 in the device zone, fixed when the instance is made; the default start
     * for putEvent.
     */
    private val noon = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Runs after each test, pass or fail; each href is a server path such as
     * /tester/calendar/x.ics and is joined to calUrl's part before /tester/ to form the DELETE
     * URL.
     */
    @After
    fun cleanUp() {
        // Undoes the switch made by agendaWithCalDavDisabledShowsNotice.
        TestEnv.stub.caldavEnabled = true
        // Every event of this test goes, found by the token in its title.
        serverEvents().filter { it.value.contains(tok) }.keys.forEach { href ->
            http.newCall(dav(calUrl.substringBefore("/tester/") + href).delete().build()).execute().close()
        }
    }

    @Test
    fun agendaListsCreatesEditsAndDeletesEventsInEveryView() {
        putEvent("$tok-server.ics", "Server $tok")
        val mail = openAgenda()
        val rv = mail.findViewById<RecyclerView>(R.id.mail_agenda_list)
        // SERVER_WAIT gives the real server's round trip time to complete.
        TestEnv.waitUntil(SERVER_WAIT, "server event listed") { "Server $tok" in titles(rv) }

        // New event through the dialog: saved on the server under an .ics name and listed.
        mail.findViewById<View>(R.id.mail_fab).performClick()
        // The FAB on the agenda tab opens a new event dialog.
        val created = dialog()
        created.findViewById<EditText>(R.id.calendar_event_title)!!.setText("Dialoog $tok")
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.waitUntil(SERVER_WAIT, "dialog event listed") { "Dialoog $tok" in titles(rv) }
        assertEquals(mail.getString(R.string.mail_agenda_saved), ShadowToast.getTextOfLatestToast())
        assertFalse(created.isShowing)
        // single fails if the event was stored twice; its server name must end in .ics.
        assertTrue(serverEvents().filterValues { "SUMMARY:Dialoog $tok" in it }.keys.single().endsWith(".ics"))

        // Editing changes the resource in place (If-Match with the listed etag).
        clickEvent(rv, "Server $tok")
        // dialog returns the latest dialog each time, which here is the edit dialog on both calls.
        dialog().findViewById<EditText>(R.id.calendar_event_title)!!.setText("Bewerkt $tok")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.waitUntil(SERVER_WAIT, "edit listed") { "Bewerkt $tok" in titles(rv) && "Server $tok" !in titles(rv) }
        // Token events other than the dialog one: only the edited event, still under its original
        // name, showing the edit replaced the resource.
        val edited = serverEvents().filterValues { tok in it && "Dialoog" !in it }
        // calUrl's path plus the seeded name, e.g. /tester/calendar/<tok>-server.ics.
        assertEquals(listOf(java.net.URI(calUrl).path + "$tok-server.ics"), edited.keys.toList())
        assertTrue("SUMMARY:Bewerkt $tok" in edited.values.single())

        // Deleting removes it from the server and the list.
        clickEvent(rv, "Dialoog $tok")
        // The neutral button deletes the event.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestEnv.waitUntil(SERVER_WAIT, "deleted") { "Dialoog $tok" !in titles(rv) }
        assertEquals(mail.getString(R.string.mail_agenda_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse(serverEvents().values.any { "Dialoog $tok" in it })

        // Week lists it under its day, year under its month.
        mail.findViewById<View>(R.id.mail_agenda_view_week).performClick()
        // In week view the nearest header above the event is the DayHeader of noon's day.
        TestEnv.waitUntil(SERVER_WAIT, "week view") { header(rv, "Bewerkt $tok") is AgendaListItem.DayHeader }
        assertEquals(dayStart(noon), (header(rv, "Bewerkt $tok") as AgendaListItem.DayHeader).dayStartMillis)
        mail.findViewById<View>(R.id.mail_agenda_view_year).performClick()
        TestEnv.waitUntil(SERVER_WAIT, "year view") { header(rv, "Bewerkt $tok") is AgendaListItem.MonthHeader }
        // The month start is that day start with day of month 1, e.g. noon on the 17th gives 00:00
        // on the 1st.
        val month = Calendar.getInstance().apply { timeInMillis = dayStart(noon); set(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(month.timeInMillis, (header(rv, "Bewerkt $tok") as AgendaListItem.MonthHeader).monthStartMillis)
    }

    @Test
    fun emptyTitleAndStaleEditAreRefused() {
        putEvent("$tok-stale.ics", "Oud $tok")
        val mail = openAgenda()
        val rv = mail.findViewById<RecyclerView>(R.id.mail_agenda_list)
        TestEnv.waitUntil(SERVER_WAIT, "event listed") { "Oud $tok" in titles(rv) }

        mail.findViewById<View>(R.id.mail_fab).performClick()
        val empty = dialog()
        // An empty title is refused: the dialog stays open with the error on the title field.
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.waitUntil { true }
        assertTrue(empty.isShowing)
        assertEquals(mail.getString(R.string.mail_agenda_title_required), empty.findViewById<EditText>(R.id.calendar_event_title)!!.error)
        empty.dismiss()

        // Changed on the server after listing: the app's etag is stale and the save is refused.
        putEvent("$tok-stale.ics", "Extern $tok")
        // The row is opened from the list loaded before the external PUT, so the edit carries the
        // older etag.
        clickEvent(rv, "Oud $tok")
        val stale = dialog()
        stale.findViewById<EditText>(R.id.calendar_event_title)!!.setText("Mijn $tok")
        stale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 412 is HTTP Precondition Failed, the reply to an If-Match that no longer matches.
        TestEnv.waitUntil(SERVER_WAIT, "refused") { ShadowToast.getTextOfLatestToast() == "Afspraak opslaan mislukt (412)" }
        assertTrue(stale.isShowing)
        // The server keeps the external text; the refused edit changed nothing.
        assertTrue(serverEvents().values.single { tok in it }.contains("SUMMARY:Extern $tok"))
    }

    @Test
    fun serverEventShowsUnescapedTextItsOwnDescriptionAndZonedTime() {
        // Today's 12:00 here, written as the local time of a zone other than the device's.
        val ny = TimeZone.getTimeZone("America/New_York")
        // If New York has the device's offset at noon, Tokyo is used instead, so the written zone
        // always differs from the device's.
        val zone = if (ny.getOffset(noon) == TimeZone.getDefault().getOffset(noon)) TimeZone.getTimeZone("Asia/Tokyo") else ny
        // The comma and semicolon are backslash-escaped as iCalendar text requires; the alarm has
        // its own DESCRIPTION, and the dialog must show the event's.
        putEvent("$tok-text.ics", "Lunch\\, Jan\\; $tok", zone = zone,
            props = listOf("DESCRIPTION:Eigen tekst", "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT15M", "DESCRIPTION:Herinnering", "END:VALARM"))
        val mail = openAgenda()
        val rv = mail.findViewById<RecyclerView>(R.id.mail_agenda_list)
        TestEnv.waitUntil(SERVER_WAIT, "event listed") { titles(rv).any { tok in it } }
        assertEquals(listOf("Lunch, Jan; $tok"), titles(rv).filter { tok in it })
        // The TZID wall time must convert back to the same instant as today's noon here.
        assertEquals(noon, items(rv).filterIsInstance<AgendaListItem.EventItem>().single { tok in it.event.title }.event.startMillis)
        clickEvent(rv, "Lunch, Jan; $tok")
        assertEquals("Eigen tekst", dialog().findViewById<EditText>(R.id.calendar_event_description)!!.text.toString())
    }

    @Test
    fun pickedDateKeepsItsDayWestOfUtc() {
        // The default zone is JVM-wide, so it is restored in finally even if the test fails.
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // New York noon cut to whole minutes, e.g. 12:00:37.5 becomes 12:00:00, since SECOND
            // and MILLISECOND keep the current time's values.
            val nyNoon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }.timeInMillis / 60_000 * 60_000
            putEvent("$tok-date.ics", "Datum $tok", start = nyNoon)
            val mail = openAgenda()
            val rv = mail.findViewById<RecyclerView>(R.id.mail_agenda_list)
            TestEnv.waitUntil(SERVER_WAIT, "event listed") { "Datum $tok" in titles(rv) }
            clickEvent(rv, "Datum $tok")
            val startLabel = dialog().findViewById<TextView>(R.id.calendar_event_start_label)!!
            val shown = startLabel.text.toString()
            // The date picker and then the time picker are confirmed unchanged.
            startLabel.performClick()
            // date and time are the fragment tags of the two pickers, confirmed in that order with
            // their own OK buttons.
            listOf("date" to com.google.android.material.R.id.confirm_button, "time" to com.google.android.material.R.id.material_timepicker_ok_button).forEach { (tag, ok) ->
                TestEnv.waitUntil { true }
                (mail.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().findViewById<View>(ok).performClick()
            }
            TestEnv.waitUntil { true }
            // The confirmed pickers must leave the label as it was, the same day west of UTC.
            assertEquals(shown, startLabel.text.toString())
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun agendaWithCalDavDisabledShowsNotice() {
        TestEnv.stub.caldavEnabled = false
        val mail = openAgenda()
        val error = mail.findViewById<TextView>(R.id.mail_error)
        TestEnv.waitUntil { true }
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(mail.getString(R.string.mail_agenda_disabled), error.text.toString())
        // With CalDAV off the agenda list stays empty.
        assertEquals(0, mail.findViewById<RecyclerView>(R.id.mail_agenda_list).adapter!!.itemCount)
    }

    /** Starts MailActivity as the hub's mail tile does, lets the inbox load, then picks the agenda tab. */
    private fun openAgenda(): MailActivity {
        TestEnv.stub
        TestEnv.login("tester")
        val mail = Robolectric.buildActivity(MailActivity::class.java).setup().get()
        val inbox = mail.findViewById<RecyclerView>(R.id.mail_inbox_list)
        val error = mail.findViewById<View>(R.id.mail_error)
        // Waits for rows or the error view, so a failed inbox load does not stall; tab 1 is the
        // agenda.
        TestEnv.waitUntil(SERVER_WAIT, "inbox loaded") { inbox.adapter!!.itemCount > 0 || error.visibility == View.VISIBLE }
        mail.findViewById<TabLayout>(R.id.mail_tabs).getTabAt(1)!!.select()
        return mail
    }

    private fun dialog(): AlertDialog {
        TestEnv.waitUntil { true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * currentList mixes header items and event items.
     */
    private fun items(rv: RecyclerView) = (rv.adapter as AgendaAdapter).currentList

    private fun titles(rv: RecyclerView) = items(rv).filterIsInstance<AgendaListItem.EventItem>().map { it.event.title }

    private fun header(rv: RecyclerView, title: String): AgendaListItem? {
        val list = items(rv)
        val at = list.indexOfFirst { it is AgendaListItem.EventItem && it.event.title == title }
        // Only items before the event are searched; for a missing title the index -1 becomes
        // take(0), giving null.
        return list.take(at.coerceAtLeast(0)).lastOrNull { it !is AgendaListItem.EventItem }
    }

    private fun clickEvent(rv: RecyclerView, title: String) {
        val at = items(rv).indexOfFirst { it is AgendaListItem.EventItem && it.event.title == title }
        rv.scrollToPosition(at)
        // Measuring and laying out by hand at 1080×1920 binds the row at the scrolled position so
        // a view holder exists for it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        val row = rv.findViewHolderForAdapterPosition(at)!!.itemView
        // Guards against clicking a row that shows another event.
        assertEquals(title, row.findViewById<TextView>(R.id.calendar_item_title).text.toString())
        row.performClick()
    }

    private fun dayStart(millis: Long) = Calendar.getInstance().apply {
        timeInMillis = millis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Every DAV request carries HTTP basic auth for user tester.
     */
    private fun dav(url: String) = Request.Builder().url(url).header("Authorization", Credentials.basic("tester", "secret"))

    /** Puts an hour-long event at [start] (today's 12:00) straight into Radicale, without If-Match, in UTC or as [zone]'s local time; [props] are added. */
    private fun putEvent(name: String, title: String, start: Long = noon, zone: TimeZone? = null, props: List<String> = emptyList()) {
        val utc = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // With a zone the time is written as its wall clock without Z, e.g. 12:00 at UTC+1 written
        // for a zone at UTC-5 reads T060000.
        val at = if (zone == null) utc else SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = zone }
        val tzid = zone?.let { ";TZID=${it.id}" }.orEmpty()
        // UID is the file name and DTEND is 3,600,000 ms after start; lines join with CRLF, and
        // the trailing empty string ends the text with one.
        val ics = (listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//NL", "BEGIN:VEVENT", "UID:$name", "DTSTAMP:${utc.format(Date())}",
            "DTSTART$tzid:${at.format(Date(start))}", "DTEND$tzid:${at.format(Date(start + 3_600_000))}", "SUMMARY:$title") +
            props + listOf("END:VEVENT", "END:VCALENDAR", "")).joinToString("\r\n")
        // A PUT without If-Match stores or overwrites the resource; check fails the test with the
        // HTTP code.
        http.newCall(dav(calUrl + name).put(ics.toRequestBody("text/calendar".toMediaType())).build()).execute().use {
            check(it.isSuccessful) { "PUT ${it.code}" }
        }
    }

    /** href → iCalendar text of every event Radicale holds in the calendar. */
    private fun serverEvents(): Map<String, String> {
        // A calendar-query asking calendar-data for every VCALENDAR in the collection, sent with
        // Depth 1.
        val query = """<?xml version="1.0"?><C:calendar-query xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav">""" +
            """<D:prop><C:calendar-data/></D:prop><C:filter><C:comp-filter name="VCALENDAR"/></C:filter></C:calendar-query>"""
        val xml = http.newCall(dav(calUrl).header("Depth", "1").method("REPORT", query.toRequestBody("application/xml".toMediaType())).build())
            .execute().use { it.body!!.string() }
        // Each href pairs with the next calendar-data after it; %40 becomes @, and carriage
        // returns, raw or as &#13;, are removed.
        return Regex("(?s)<href>([^<]*)</href>.*?<C:calendar-data>(.*?)</C:calendar-data>").findAll(xml)
            .associate { it.groupValues[1].replace("%40", "@") to it.groupValues[2].replace("&#13;", "").replace("\r", "") }
    }
}
