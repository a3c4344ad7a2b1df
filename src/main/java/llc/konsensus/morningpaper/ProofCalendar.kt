/*
 * Adds a local calendar owned by the proof account through the calendar content provider, then
 * fills it with four fixed events placed relative to the current day. The calendar row must be
 * inserted first, because each event row refers to its id. Timed events use the device's default
 * zone. The all-day event spans one UTC day.
 */
package llc.konsensus.morningpaper

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Creates a local proof calendar with a few made-up events, through the calendar provider.
 */
internal object ProofCalendar {
    fun write(c: Context) {
        val cr = c.contentResolver
        // Inserting a calendar needs the sync-adapter caller flag; the local account type
        // keeps it off anything that syncs.
        val authority = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "proof")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val cal = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "proof")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, "Made-up")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Made-up")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "proof")
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // The new calendar's id is the last segment of the returned URI. A null URI returns before
        // any event is written.
        val cid = cr.insert(authority, cal)?.lastPathSegment?.toLong() ?: return
        // The zone id is read once, so every timed event is tagged with the same zone.
        val tz = TimeZone.getDefault().id
        val now = ZonedDateTime.now()
        // Local midnight is taken as a UTC instant so the all-day event keeps today's calendar
        // date. For example, at 23:00 on the 5th in UTC+2 this still gives 00:00 UTC on the 5th,
        // not 22:00 UTC on the 4th.
        val today = now.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Gives wall-clock h:m in the device zone, with day 0 for today and 1 for tomorrow. Going
        // through atZone applies that date's own offset, so a daylight-saving change before the
        // event is accounted for.
        fun at(day: Long, h: Int, m: Int) = now.toLocalDate().plusDays(day)
            .atTime(h, m).atZone(now.zone).toInstant().toEpochMilli()

        // Each event is a separate insert whose result is ignored, so one failed insert does not
        // stop the rest. The location column is written only when a place is given.
        fun event(title: String, start: Long, end: Long, allDay: Boolean = false, place: String? = null) {
            val uri = CalendarContract.Events.CONTENT_URI
            val e = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, cid)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, start)
                put(CalendarContract.Events.DTEND, end)
                put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
                // All-day events are stored in UTC.
                put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else tz)
                if (place != null) put(CalendarContract.Events.EVENT_LOCATION, place)
            }
            cr.insert(uri, e)
        }
        // An all-day event today, a late call tonight, and two timed events tomorrow.
        event("Harbour festival", today, today + 86_400_000L, allDay = true)
        event("Call with Robin", at(0, 22, 0), at(0, 22, 30), place = "Quay 4")
        event("Site visit", at(1, 9, 0), at(1, 10, 30))
        event("Dentist", at(1, 15, 0), at(1, 15, 45))
    }
}
