/*
 * Checks, under Robolectric, that the engine's calendar source reads events from the platform
 * calendar provider, and that the first-run place lookup resolves a known city. The first test
 * fixes the default time zone, grants calendar reading, writes the proof calendar plus one all-day
 * event for yesterday, starts the engine and asks it for a debug read. The zone is put back
 * afterwards whatever happens. Results arrive through callbacks, so each step polls with until
 * until its callback has fired.
 */
package llc.konsensus.morningpaper

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.calendar.CalendarStore
import stubs.calendar.ShadowPlaceGeocoder

/** The phone's calendars and the geocoder, as the core and the first-run screen reach them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlaceGeocoder::class])
class CalendarTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aCalendarSourceReadsTodaysAndTomorrowsEventsThroughTheHost() {
        val zone = TimeZone.getDefault()
        // Tokyo's local day starts nine hours before the UTC day, so an all-day event stored at
        // UTC midnight sits at a different local clock time; the read must still leave yesterday's
        // event out.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
            CalendarStore.register()
            ProofCalendar.write(app)
            // Yesterday's all-day event, stored in UTC as Android keeps all-day events.
            val yesterday = LocalDate.now().minusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, 1L); put(CalendarContract.Events.TITLE, "Market")
                // DTEND is DTSTART plus 86 400 000 ms, exactly one day, the span an all-day event
                // covers.
                put(CalendarContract.Events.DTSTART, yesterday); put(CalendarContract.Events.DTEND, yesterday + 86_400_000L)
                put(CalendarContract.Events.ALL_DAY, 1); put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
            })
            var started = false
            // The engine must be started before any call; its callback gets null when starting
            // succeeded, which the assertion checks.
            Engine.start(app) { assertEquals(null, it); started = true }
            until { started }
            var answer: JSONObject? = null
            Engine.call("debug.read", JSONObject().put("source", JSONObject().put("id", "calendar")
                .put("kind", "calendar").put("name", "Calendars"))) { _, json, _ -> answer = json }
            until { answer != null }
            val read = answer!!.getJSONObject("result")
            assertTrue(read.toString(), read.getBoolean("ok"))
            // The JSON array is turned into a list of objects so that every title and text can be
            // compared in one assertion.
            val items = read.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            // Only today's and tomorrow's four events are expected, in this order, so yesterday's
            // Market event must not appear.
            assertEquals(listOf("Harbour festival: Today, all day", "Call with Robin: Today 22:00–22:30 · Quay 4",
                "Site visit: Tomorrow 09:00–10:30", "Dentist: Tomorrow 15:00–15:45"),
                items.map { it.getString("title") + ": " + it.getString("text") })
            assertEquals("Made-up", items[0].getString("meta"))
        } finally {
            // Restores the default zone so later tests in the same JVM do not run in Tokyo time.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun placeFindsACityInTheTableAndNotAnUnknownOne() {
        val found = mutableListOf<ReaderSetup.Place>()
        // The lower-case "oslo" is expected to be found; each call answers once through its
        // callback, so until waits for both answers.
        ReaderSetup.place(app, "oslo") { found += it }
        ReaderSetup.place(app, "Atlantis") { found += it }
        until { found.size == 2 }
        // The expected order is the order of the calls, so this also needs the answers to come
        // back in the order asked.
        assertEquals(listOf(ReaderSetup.Place.Found(59.9139, 10.7522), ReaderSetup.Place.Unknown), found)
    }
}
