/*
 * A CalDAV client over OkHttp that finds a user's calendars and reads, writes and deletes their
 * events as iCalendar text. The public suspend functions move their blocking calls onto
 * Dispatchers.IO and report failures as failed Result values. Every request is built by
 * authorizedRequest, which adds Basic credentials only when the target host matches the configured
 * CalDAV host. The PROPFIND and REPORT answers are cut into per-response blocks by splitResponses
 * and read with regular expressions through extractTag, not with an XML parser. Events become
 * CalendarEvent objects in parseIcsEvent and are turned back into iCalendar text by buildIcs.
 */
package com.example.media

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CalDavClient {

    private val xmlMedia = "application/xml; charset=utf-8".toMediaType()
    internal val icsMedia = "text/calendar; charset=utf-8".toMediaType()

    /**
     * One client shared by every request in this object, so all calls share its connection pool
     * and these timeouts.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Tries several strategies in a fixed order and returns the first non-empty list. The order is
     * the configured collection and its children, then principal and calendar-home-set discovery,
     * then a few guessed subpaths. Each one is probed as a parent at depth 1 and then as a single
     * calendar at depth 0.
     */
    suspend fun listCalendars(credentials: MailAppCredentials): Result<List<CalendarInfo>> = withContext(Dispatchers.IO) {
        // A disabled or blank configuration fails at once, without any network request.
        if (!credentials.caldavEnabled || credentials.caldavUrl.isBlank()) {
            return@withContext Result.failure(IllegalStateException("CalDAV niet beschikbaar"))
        }
        try {
            val base = normalizeCollectionUrl(credentials.caldavUrl)
            // Each failed step overwrites this, so the final failure carries the message of the
            // most recent error seen.
            var lastError: String? = null

            // Eerst de opgegeven collectie zelf (Radicale-stijl).
            listRadicaleCalendars(credentials, base).onSuccess { cals ->
                if (cals.isNotEmpty()) return@withContext Result.success(cals)
            }.onFailure { lastError = it.message }

            // DAV discovery via principal / calendar-home-set
            discoverCalendarHome(credentials, base)?.let { home ->
                collectCalendars(credentials, home).onSuccess { cals ->
                    if (cals.isNotEmpty()) return@withContext Result.success(cals)
                }.onFailure { lastError = it.message }
            }

            val probeUrls = mutableListOf(base)
            // With a base path of /dav/ this adds /dav/calendar/, /dav/Calendar/ and so on. The
            // base is already normalized, so each guess gets exactly one slash.
            probeUrls += listOf("calendar/", "Calendar/", "personal/", "default/", "agenda/").map { base + it }

            for (url in probeUrls.distinct()) {
                // Home-achtige collectie: kinderen op diepte 1
                propfind(url, credentials, depth = 1).onSuccess { xml ->
                    val calendars = parseCalendarList(xml, url)
                    if (calendars.isNotEmpty()) return@withContext Result.success(calendars)
                }.onFailure { lastError = it.message }

                // De URL zelf als één agenda
                propfind(url, credentials, depth = 0).onSuccess { xml ->
                    if (isCalendarResource(xml) || isDavCollection(xml)) {
                        val name = extractTag(xml, "displayname")?.takeIf { it.isNotBlank() } ?: "Agenda"
                        return@withContext Result.success(listOf(CalendarInfo(url, name)))
                    }
                }.onFailure { lastError = it.message }
            }

            // Reached only when every strategy returned nothing usable. The generic text is used
            // only if no step ever failed.
            Result.failure<List<CalendarInfo>>(Exception(lastError ?: "Geen agenda gevonden op de CalDAV-server"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** De opgegeven collectie zelf plus de collecties direct daaronder. */
    private fun listRadicaleCalendars(credentials: MailAppCredentials, base: String): Result<List<CalendarInfo>> {
        // Without a readable answer for the base itself the whole step fails. A successful empty
        // list means "not a calendar here", and the caller then moves on to discovery.
        val selfXml = propfind(base, credentials, depth = 0).getOrElse { return Result.failure(it) }
        if (!isDavCollection(selfXml) && !isCalendarResource(selfXml)) {
            return Result.success(emptyList())
        }

        val results = mutableListOf<CalendarInfo>()
        val selfName = extractTag(selfXml, "displayname")?.takeIf { it.isNotBlank() } ?: "Agenda"
        // The base comes first, so distinctBy at the end keeps its entry if a child resolves to
        // the same URL.
        results += CalendarInfo(base, selfName)

        // A failed depth-1 listing is ignored, so the base alone is still returned.
        propfind(base, credentials, depth = 1).getOrNull()?.let { childXml ->
            val baseNorm = normalizeCollectionUrl(base)
            for (block in splitResponses(childXml)) {
                val href = extractTag(block, "href")?.trim().orEmpty()
                // Event files and entries whose href contains .Radicale are not calendars and are
                // skipped.
                if (href.isBlank() || href.endsWith(".ics", ignoreCase = true) || href.contains(".Radicale", ignoreCase = true)) continue
                if (!isDavCollection(block) && !isCalendarResource(block)) continue
                val resolved = normalizeCollectionUrl(resolveHref(baseNorm, href))
                // The depth-1 answer usually lists the collection itself as well; comparing
                // against the normalized base drops that duplicate.
                if (resolved == baseNorm) continue
                // Without a display name, the last path segment is used, so /dav/user/work/ is
                // named "work".
                val name = extractTag(block, "displayname")?.takeIf { it.isNotBlank() }
                    ?: resolved.trimEnd('/').substringAfterLast('/')
                results += CalendarInfo(resolved, name)
            }
        }
        return Result.success(results.distinctBy { it.url })
    }

    /**
     * Returns the calendar home, falling back to the principal URL or the base. Returns null only
     * when a discovery PROPFIND fails. A calendar-home-set on the base wins. Otherwise the
     * current-user-principal is followed and its own calendar-home-set is used.
     */
    internal fun discoverCalendarHome(credentials: MailAppCredentials, base: String): String? {
        val principalXml = propfindForDiscovery(credentials, base) ?: return null
        val calendarHome = extractNestedHref(principalXml, "calendar-home-set")
        if (calendarHome != null) return normalizeCollectionUrl(resolveHref(base, calendarHome))

        val principalHref = extractNestedHref(principalXml, "current-user-principal")
        // A server that names no principal is treated as having its home at the base.
        val principalUrl = principalHref?.let { resolveHref(base, it) } ?: return base
        val userXml = propfindForDiscovery(credentials, principalUrl) ?: return null
        val userHome = extractNestedHref(userXml, "calendar-home-set")
        return when {
            userHome != null -> normalizeCollectionUrl(resolveHref(base, userHome))
            else -> normalizeCollectionUrl(principalUrl)
        }
    }

    /**
     * Decides whether the discovered home is itself a calendar, a parent of calendars, or only a
     * reachable collection. A failed depth-1 listing fails the step.
     */
    private fun collectCalendars(credentials: MailAppCredentials, home: String): Result<List<CalendarInfo>> {
        // isCalendarCollection and calendarDisplayName each send their own depth-0 PROPFIND, so
        // this branch makes two requests to the same URL.
        if (isCalendarCollection(credentials, home)) {
            val name = calendarDisplayName(credentials, home)
            return Result.success(listOf(CalendarInfo(home, name)))
        }
        val xml = propfind(home, credentials, depth = 1).getOrElse { return Result.failure(it) }
        val fromList = parseCalendarList(xml, home)
        if (fromList.isNotEmpty()) return Result.success(fromList)
        // Laatste redmiddel: behandel home als agenda
        return when {
            // Any successful depth-0 answer, even one that is not a calendar, makes the home count
            // as one calendar named "Agenda".
            propfind(home, credentials, depth = 0).isSuccess ->
                Result.success(listOf(CalendarInfo(home, "Agenda")))
            else -> Result.success(emptyList())
        }
    }

    private fun isCalendarCollection(credentials: MailAppCredentials, url: String): Boolean {
        val xml = propfindForDiscovery(credentials, url) ?: return false
        return isCalendarResource(xml)
    }

    private fun calendarDisplayName(credentials: MailAppCredentials, url: String): String {
        val xml = propfindForDiscovery(credentials, url)
        return if (xml != null) {
            extractTag(xml, "displayname")?.takeIf { it.isNotBlank() } ?: "Agenda"
        } else {
            "Agenda"
        }
    }

    /**
     * Adds the principal, home-set and component properties to the request. Any failure becomes
     * null.
     */
    private fun propfindForDiscovery(credentials: MailAppCredentials, url: String): String? {
        return propfind(url, credentials, depth = 0, includeDiscoveryProps = true).getOrNull()
    }

    /**
     * Reads events overlapping the range given in epoch milliseconds.
     */
    suspend fun fetchEvents(
        credentials: MailAppCredentials,
        calendar: CalendarInfo,
        startMillis: Long,
        endMillis: Long,
    ): Result<List<CalendarEvent>> = withContext(Dispatchers.IO) {
        val calUrl = normalizeCollectionUrl(calendar.url)
        val fromListing = fetchEventsByListing(credentials, calUrl, startMillis, endMillis)
        // The REPORT query is tried only when the listing fails, not when it succeeds with no
        // events.
        if (fromListing.isSuccess) return@withContext fromListing
        fetchEventsReport(credentials, calUrl, startMillis, endMillis)
    }

    suspend fun saveEvent(
        credentials: MailAppCredentials,
        calendar: CalendarInfo,
        event: CalendarEvent,
    ): Result<CalendarEvent> = withContext(Dispatchers.IO) {
        try {
            // New events get a random UID, and later saves reuse it.
            val uid = event.uid.ifBlank { "${UUID.randomUUID()}@examplevendor" }
            val href = if (event.href.isNotBlank()) {
                event.href
            } else {
                // The file name is derived from the UID, with "/" replaced so it stays one path
                // segment inside the collection.
                val fileName = uid.replace("/", "_") + ".ics"
                normalizeCollectionUrl(calendar.url) + fileName
            }
            val ics = buildIcs(event.copy(uid = uid))
            val request = authorizedRequest(credentials, href)
                .put(ics.toRequestBody(icsMedia))
            // Updating an event with a known ETag sends If-Match, so the server rejects the PUT if
            // the stored copy changed. Updating without an ETag sends no condition.
            if (event.href.isNotBlank() && event.etag.isNotBlank()) {
                request.header("If-Match", normalizeEtag(event.etag))
            } else if (event.href.isBlank()) {
                // For a new resource, If-None-Match: * keeps the PUT from overwriting an existing
                // file at the same href.
                request.header("If-None-Match", "*")
            }
            http.newCall(request.build()).execute().use { response ->
                if (!response.isSuccessful && response.code != 204) {
                    return@withContext Result.failure(
                        Exception("Afspraak opslaan mislukt (${response.code})")
                    )
                }
                // The returned event has its href and UID filled in, but its etag is copied from
                // the input and not read from the response.
                Result.success(event.copy(href = href, uid = uid))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteEvent(credentials: MailAppCredentials, event: CalendarEvent): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Without an href there is nothing to address, so no request is sent.
            if (event.href.isBlank()) return@withContext Result.failure(IllegalStateException("Geen href voor afspraak"))
            val request = authorizedRequest(credentials, event.href).delete()
            if (event.etag.isNotBlank()) {
                request.header("If-Match", normalizeEtag(event.etag))
            }
            http.newCall(request.build()).execute().use { response ->
                if (!response.isSuccessful && response.code != 404) {
                    return@withContext Result.failure(
                        Exception("Afspraak verwijderen mislukt (${response.code})")
                    )
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the server for VEVENTs in the range with a calendar-query REPORT at Depth 1. The range
     * bounds are written as UTC times, and each event's ETag and calendar data come back in the
     * same response.
     */
    private fun fetchEventsReport(
        credentials: MailAppCredentials,
        calendarUrl: String,
        start: Long,
        end: Long,
    ): Result<List<CalendarEvent>> = try {
        val body = """
                <?xml version="1.0" encoding="utf-8" ?>
                <C:calendar-query xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav">
                  <D:prop>
                    <D:getetag />
                    <C:calendar-data />
                  </D:prop>
                  <C:filter>
                    <C:comp-filter name="VCALENDAR">
                      <C:comp-filter name="VEVENT">
                        <C:time-range start="${formatCalDavTime(start)}" end="${formatCalDavTime(end)}"/>
                      </C:comp-filter>
                    </C:comp-filter>
                  </C:filter>
                </C:calendar-query>
            """.trimIndent()
        val request = authorizedRequest(credentials, calendarUrl)
            .header("Depth", "1")
            .method("REPORT", body.toRequestBody(xmlMedia))
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return Result.failure(Exception("Agenda ophalen mislukt (${response.code})"))
            }
            val xml = response.body?.string().orEmpty()
            Result.success(parseEventsFromReport(xml, calendarUrl))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Lists the collection with a PROPFIND, then fetches each .ics file with a separate GET and
     * filters by time on the client. This needs one request per event but no server-side query
     * support.
     */
    private fun fetchEventsByListing(
        credentials: MailAppCredentials,
        calendarUrl: String,
        start: Long,
        end: Long,
    ): Result<List<CalendarEvent>> = try {
        val request = authorizedRequest(credentials, calendarUrl)
            .header("Depth", "1")
            .method(
                "PROPFIND",
                """
                <?xml version="1.0" encoding="utf-8" ?>
                <D:propfind xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav">
                  <D:prop>
                    <D:getetag />
                    <D:getcontenttype />
                  </D:prop>
                </D:propfind>
                """.trimIndent().toRequestBody(xmlMedia),
            )
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return Result.failure(Exception("Agenda ophalen mislukt (${response.code})"))
            }
            val xml = response.body?.string().orEmpty()
            // Only hrefs ending in .ics are kept, resolved against the calendar URL, with
            // duplicates removed.
            val hrefs = splitResponses(xml).mapNotNull { block ->
                val href = extractTag(block, "href")?.trim().orEmpty()
                when {
                    href.isBlank() || !href.endsWith(".ics", ignoreCase = true) -> null
                    else -> resolveHref(calendarUrl, href)
                }
            }.distinct()

            // Files whose GET fails are dropped one by one. An exception from a request, though,
            // fails the whole listing and so leads to the REPORT fallback. The overlap test keeps
            // an event from 10:00 to 11:00 for a range of 10:30 to 12:00, because its end is at or
            // after the range start and its start at or before the range end.
            val events = hrefs.mapNotNull { href -> fetchIcsEvent(credentials, href) }
                .filter { it.endMillis >= start && it.startMillis <= end }
                .sortedBy { it.startMillis }
            Result.success(events)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns null for a failed or empty download instead of failing. The ETag is taken from the
     * response header.
     */
    private fun fetchIcsEvent(credentials: MailAppCredentials, href: String): CalendarEvent? {
        val request = authorizedRequest(credentials, href).get().build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val ics = response.body?.string().orEmpty()
            if (ics.isBlank()) return null
            val etag = response.header("ETag").orEmpty()
            parseIcsEvent(ics, href, etag)
        }
    }

    private fun propfind(
        url: String,
        credentials: MailAppCredentials,
        depth: Int,
        includeDiscoveryProps: Boolean = false,
    ): Result<String> {
        // The base body asks for name, type and description. Discovery also asks for the
        // principal, the calendar home and the supported components.
        val body = """
            <?xml version="1.0" encoding="utf-8" ?>
            <D:propfind xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav">
              <D:prop>
                <D:displayname />
                <D:resourcetype />
                <C:calendar-description />
                ${if (includeDiscoveryProps) "<D:current-user-principal />\n<C:calendar-home-set />\n<C:supported-calendar-component-set />" else ""}
              </D:prop>
            </D:propfind>
        """.trimIndent()
        val request = authorizedRequest(credentials, url)
            .header("Depth", depth.toString())
            .method("PROPFIND", body.toRequestBody(xmlMedia))
            .build()
        http.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            // The DAV checks run before the success check, so an HTML page served with status 200
            // still fails.
            parseDavResponse(bodyText, response.code)?.let { return it }
            if (!response.isSuccessful) {
                return Result.failure(Exception("PROPFIND mislukt (${response.code})"))
            }
            return Result.success(bodyText)
        }
    }

    /**
     * Returns a failure for an HTML page instead of DAV XML, or for an auth or not-found status.
     * Returns null when the generic status check should decide.
     */
    private fun parseDavResponse(body: String, code: Int): Result<String>? {
        val trimmed = body.trimStart()
        if (trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
            trimmed.startsWith("<html", ignoreCase = true)
        ) {
            // A body starting with a doctype or html tag means a web page answered instead of the
            // DAV server.
            return Result.failure(Exception("CalDAV-route niet bereikbaar (controleer nginx → Radicale proxy)"))
        }
        return when (code) {
            401, 403 -> Result.failure(Exception("CalDAV login mislukt ($code)"))
            404 -> Result.failure(Exception("CalDAV-map niet gevonden ($code)"))
            else -> null
        }
    }

    /**
     * Returns a builder so the caller can still add the method, Depth and condition headers.
     */
    internal fun authorizedRequest(credentials: MailAppCredentials, url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "text/xml, application/xml, text/calendar, */*")
        // The IMAP username and password are sent as Basic credentials only to the host of the
        // configured CalDAV URL. Scheme and port are not compared.
        if (isConfiguredCalDavHost(credentials, url)) {
            val auth = Credentials.basic(credentials.imapUsername, credentials.imapPassword)
            builder.header("Authorization", auth)
        }
        return builder
    }

    private fun isConfiguredCalDavHost(credentials: MailAppCredentials, url: String): Boolean {
        // If either URL cannot be parsed, the answer is false and no credentials are attached.
        val configured = credentials.caldavUrl.trim().toHttpUrlOrNull() ?: return false
        val target = url.toHttpUrlOrNull() ?: return false
        return configured.host.equals(target.host, ignoreCase = true)
    }

    /**
     * Turns each response block that is a collection or calendar into a CalendarInfo. Event files
     * and .Radicale entries are skipped, and the first entry per resolved URL is kept.
     */
    internal fun parseCalendarList(xml: String, parentUrl: String): List<CalendarInfo> {
        val results = mutableListOf<CalendarInfo>()
        val parentBase = normalizeCollectionUrl(parentUrl)
        splitResponses(xml).forEach { block ->
            if (!isCalendarResource(block) && !isDavCollection(block)) return@forEach
            val href = extractTag(block, "href")?.trim().orEmpty()
            if (href.isBlank()) return@forEach
            if (href.endsWith(".ics", ignoreCase = true) || href.contains(".Radicale", ignoreCase = true)) return@forEach
            val url = normalizeCollectionUrl(resolveHref(parentBase, href))
            val name = extractTag(block, "displayname")?.takeIf { it.isNotBlank() } ?: "Agenda"
            results += CalendarInfo(url = url, displayName = name)
        }
        return results.distinctBy { it.url }
    }

    internal fun isDavCollection(xml: String): Boolean {
        val propTag = extractTag(xml, "resourcetype") ?: return false
        // Looks for a collection element, with or without a namespace prefix, inside the
        // resourcetype content, such as <D:collection/>.
        return Regex("""<(?:[\w-]+:)?collection\s*/?>""").containsMatchIn(propTag)
    }

    internal fun isCalendarResource(xml: String): Boolean {
        val propTag = extractTag(xml, "resourcetype") ?: return false
        // An exact calendar element decides at once.
        if (Regex("""<(?:[\w-]+:)?calendar\s*/?>""").containsMatchIn(propTag)) return true
        // Scheduling inboxes and outboxes carry calendar-like names, but they are not event
        // calendars.
        if (propTag.contains("schedule-inbox", ignoreCase = true)) return false
        if (propTag.contains("schedule-outbox", ignoreCase = true)) return false
        // Otherwise any mention of calendar in the resource type counts.
        return propTag.contains("calendar", ignoreCase = true)
    }

    /**
     * Reads the href inside a property such as calendar-home-set, or null if the property or href
     * is missing or blank.
     */
    private fun extractNestedHref(xml: String, propertyLocalName: String): String? {
        val block = extractTag(xml, propertyLocalName) ?: return null
        val nested = extractTag(block, "href")?.trim()
        if (!nested.isNullOrBlank()) return nested
        // The second attempt uses a separate pattern allowing attributes on the href tag and
        // whitespace around its value.
        return Regex("<(?:\\w+:)?href[^>]*>\\s*(.*?)\\s*</(?:\\w+:)?href>", RegexOption.DOT_MATCHES_ALL)
            .find(block)?.groupValues?.getOrNull(1)?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Blocks without calendar-data are skipped. An event whose block lacks an href gets an empty
     * href.
     */
    private fun parseEventsFromReport(xml: String, baseUrl: String): List<CalendarEvent> {
        val events = mutableListOf<CalendarEvent>()
        splitResponses(xml).forEach { block ->
            val href = extractTag(block, "href")?.trim().orEmpty()
            val etag = normalizeEtag(extractTag(block, "getetag")?.trim().orEmpty())
            val ics = extractTag(block, "calendar-data") ?: return@forEach
            events += parseIcsEvent(ics, if (href.isNotBlank()) resolveHref(baseUrl, href) else "", etag)
        }
        return events.sortedBy { it.startMillis }
    }

    /**
     * Unfolds the iCalendar lines and keeps only properties written directly inside a VEVENT,
     * keyed by upper-case name with parameters removed. Properties from every VEVENT in the text
     * share one map, so a later value replaces an earlier one.
     */
    private fun parseIcsEvent(ics: String, href: String, etag: String): CalendarEvent {
        val lines = ics.replace("\r\n", "\n").replace("\r", "\n").split('\n')
        val props = mutableMapOf<String, String>()
        // Each property's TZID parameter, for DTSTART and DTEND.
        val zones = mutableMapOf<String, String>()
        // The open components, innermost last.
        val components = ArrayDeque<String>()
        var currentKey = ""
        lines.forEach { line ->
            // Vervolgregels (beginnend met spatie of tab) horen bij de vorige eigenschap; alleen dat
            // eerste witteken valt weg
            if (line.startsWith(" ") || line.startsWith("\t")) {
                // A continuation line is added to the last kept property. Outside a VEVENT,
                // currentKey is empty, so the text goes under the empty key and is never read.
                props[currentKey] = props[currentKey].orEmpty() + line.substring(1)
                return@forEach
            }
            val idx = line.indexOf(':')
            if (idx <= 0) return@forEach
            // "DTSTART;TZID=Europe/Amsterdam:..." gives the key DTSTART.
            val key = line.substring(0, idx).substringBefore(';').uppercase()
            // BEGIN and END keep the stack of open components, so a VALARM inside the event hides
            // its own DESCRIPTION.
            if (key == "BEGIN") components.addLast(line.substring(idx + 1).trim().uppercase())
            if (key == "END") components.removeLastOrNull()
            // Only the event's own properties count, not those of an alarm or time zone beside them.
            currentKey = if (components.lastOrNull() == "VEVENT" && key != "BEGIN" && key != "END") key else ""
            if (currentKey.isEmpty()) return@forEach
            props[key] = line.substring(idx + 1).trim()
            // For the example above this stores Europe/Amsterdam. Without a TZID it stores an
            // empty string.
            zones[key] = line.substring(0, idx).substringAfter(";TZID=", "").substringBefore(';').trim('"')
        }

        val uid = props["UID"].orEmpty()
        val title = unescapeIcs(props["SUMMARY"].orEmpty()).ifBlank { "(geen titel)" }
        val description = unescapeIcs(props["DESCRIPTION"].orEmpty())
        val location = unescapeIcs(props["LOCATION"].orEmpty())
        val dtStart = props["DTSTART"].orEmpty()
        val dtEnd = props["DTEND"].orEmpty()
        // A DATE value has 8 characters (yyyyMMdd), while a DATE-TIME has 15, or 16 with the
        // trailing Z.
        val allDay = dtStart.length == 8

        val start = parseIcsDate(dtStart, zones["DTSTART"])
        // A missing or unparsable DTEND, or one parsing to 0 or earlier, becomes one hour after
        // the start.
        val end = parseIcsDate(dtEnd, zones["DTEND"]).takeIf { it > 0 } ?: (start + 60 * 60_000L)

        return CalendarEvent(
            href = href,
            uid = uid,
            etag = etag,
            title = title,
            description = description,
            location = location,
            startMillis = start,
            endMillis = end,
            allDay = allDay,
        )
    }

    /**
     * Returns epoch milliseconds, or 0 for a blank value or one no pattern accepts.
     */
    private fun parseIcsDate(raw: String, tzid: String? = null): Long {
        if (raw.isBlank()) return 0L
        // A local time is read in the zone its TZID names; without a known one, in the device zone.
        val zone = tzid?.let { TimeZone.getTimeZone(it) }?.takeIf { it.id == tzid } ?: TimeZone.getDefault()
        val patterns = listOf(
            "yyyyMMdd'T'HHmmss'Z'" to TimeZone.getTimeZone("UTC"),
            "yyyyMMdd'T'HHmmss" to zone,
            "yyyyMMdd" to TimeZone.getDefault(),
        )
        // The order matters. The pattern with the literal Z only accepts UTC values, while a
        // date-only value fails both time patterns and reaches the last one.
        for ((pattern, tz) in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }.parse(raw)?.time ?: continue
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * Timed events are written in UTC with a Z. All-day events are written as VALUE=DATE in the
     * device zone, which matches how parseIcsDate reads them back.
     */
    internal fun buildIcs(event: CalendarEvent): String {
        val now = formatIcsUtc(System.currentTimeMillis())
        val dtStart = if (event.allDay) formatIcsDate(event.startMillis) else formatIcsUtc(event.startMillis)
        val dtEnd = if (event.allDay) formatIcsDate(event.endMillis) else formatIcsUtc(event.endMillis)
        val valuePrefix = if (event.allDay) ";VALUE=DATE" else ""

        return buildString {
            appendLine("BEGIN:VCALENDAR")
            appendLine("VERSION:2.0")
            appendLine("PRODID:-//Examplevendor//Android Mail//NL")
            appendLine("CALSCALE:GREGORIAN")
            appendLine("BEGIN:VEVENT")
            appendLine("UID:${event.uid}")
            appendLine("DTSTAMP:$now")
            appendLine("DTSTART$valuePrefix:$dtStart")
            appendLine("DTEND$valuePrefix:$dtEnd")
            appendLine("SUMMARY:${escapeIcs(event.title)}")
            if (event.description.isNotBlank()) {
                appendLine("DESCRIPTION:${escapeIcs(event.description)}")
            }
            if (event.location.isNotBlank()) {
                appendLine("LOCATION:${escapeIcs(event.location)}")
            }
            appendLine("END:VEVENT")
            appendLine("END:VCALENDAR")
        }
    }

    /**
     * Backslashes are escaped first so the escapes added afterwards are not doubled. For example,
     * "a,b" becomes "a\,b".
     */
    private fun escapeIcs(value: String): String =
        value.replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    /** Undoes escapeIcs in one pass, so an escaped backslash before "n" stays a backslash. */
    private fun unescapeIcs(value: String): String =
        value.replace(Regex("""\\([\\;,nN])""")) { if (it.groupValues[1].equals("n", true)) "\n" else it.groupValues[1] }

    private fun formatCalDavTime(millis: Long): String = formatIcsUtc(millis)

    private fun formatIcsUtc(millis: Long): String =
        SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    private fun formatIcsDate(millis: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(millis))

    /**
     * Ensures exactly one trailing slash, so "/dav//" and "/dav" both become "/dav/". Paths can
     * then be appended or compared directly.
     */
    internal fun normalizeCollectionUrl(url: String): String =
        url.trim().trimEnd('/') + "/"

    /**
     * Only surrounding whitespace is removed. The quotes stay, since an entity tag in If-Match is
     * sent quoted.
     */
    internal fun normalizeEtag(etag: String): String {
        val trimmed = etag.trim()
        if (trimmed.startsWith("\"")) {
            trimmed.endsWith("\"")
        }
        return trimmed
    }

    private fun splitResponses(xml: String): List<String> {
        // Splits on the three spellings of the response opening tag and drops the text before the
        // first one. A response written with another prefix yields no block.
        return xml.split("<D:response", "<d:response", "<response").drop(1)
    }

    /**
     * Returns the trimmed, entity-decoded content of the first matching element, or null. A
     * prefixed form is tried before an unprefixed one, and the lookbehind rejects self-closing
     * tags such as <D:displayname/>.
     */
    internal fun extractTag(xml: String, localName: String): String? {
        val patterns = listOf(
            Regex("(?s)<[\\w-]+:$localName(?:\\s[^>]*)?(?<!/)>(.*?)</[\\w-]+:$localName>"),
            Regex("(?s)<$localName(?:\\s[^>]*)?(?<!/)>(.*?)</$localName>"),
        )
        for (pattern in patterns) {
            val match = pattern.find(xml) ?: continue
            // The match is non-greedy, so only the content up to the first closing tag of that
            // name is returned.
            return match.groupValues[1].trim().decodeXml()
        }
        return null
    }

    /**
     * &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes the literal "&lt;" rather than
     * "<".
     */
    private fun String.decodeXml(): String =
        replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")

    /**
     * Turns an href from a DAV answer into a full URL. A full URL is kept. A relative href is
     * appended below the base.
     */
    private fun resolveHref(base: String, href: String): String {
        if (href.startsWith("http://") || href.startsWith("https://")) return href
        val normalized = normalizeCollectionUrl(base).trimEnd('/')
        if (href.startsWith("/")) {
            val baseUri = URI(normalized)
            val origin = baseUri.scheme + "://" + baseUri.authority
            // An absolute path that already contains /caldav/ is put directly on the base origin.
            val isCalDavMapHref = href.startsWith("/caldav/") || href.contains("/caldav/")
            return if (isCalDavMapHref) {
                origin + href
            } else {
                // Otherwise the /caldav prefix is added when the base's parent path ends with it.
                // With base /caldav/user/, the href /user/work/ becomes /caldav/user/work/ on the
                // base origin.
                val basePath = baseUri.path.orEmpty().trimEnd('/').substringBeforeLast('/')
                if (basePath.endsWith("/caldav")) origin + basePath + href else origin + href
            }
        }
        return "$normalized/${href.trimStart('/')}"
    }
}
