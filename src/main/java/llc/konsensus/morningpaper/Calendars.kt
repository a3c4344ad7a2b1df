/*
 * Answers the core's calendar requests from the device calendar provider, replying through
 * CoreBridge with JSON. asked checks the read-calendar permission on every call, then dispatches
 * on the method name to list or events. list reports visible calendars as string ids with titles.
 * events reads expanded instances in a time window, keeps those on the chosen calendar ids that
 * list handed out, and moves all-day dates to local midnights. Each path ends in an answer or a
 * refusal on the same tag.
 */
package llc.konsensus.morningpaper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's own calendars, read on the device.
 *
 * Instances expands a recurring event into the days it falls on. Without
 * the calendar permission every request is refused.
 */
class Calendars(private val context: Context) {

    /** Answer [method], or refuse it. */
    fun asked(tag: Long, method: String, p: JSONObject) {
        // The permission is checked on every request rather than once, because the user can revoke
        // it while the app runs.
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            CoreBridge.refuse(tag, context.getString(R.string.calendar_not_allowed))
            return
        }

        // A missing "from" or "to" makes getLong throw, and the provider can throw too. Either way
        // the request is refused with the exception's message, or with its class name when there
        // is none.
        try {
            when (method) {
                "calendar.list" -> CoreBridge.answer(tag, JSONObject().put("calendars", list()))

                "calendar.events" -> {
                    // optJSONArray gives null when "calendars" is absent or is not an array. The
                    // set is then empty, which events reads as every calendar.
                    val chosen = p.optJSONArray("calendars")
                    val ids = buildList {
                        if (chosen != null) {
                            for (i in 0 until chosen.length()) add(chosen.getString(i))
                        }
                    }.toSet()

                    CoreBridge.answer(
                        tag,
                        JSONObject().put("events", events(ids, p.getLong("from"), p.getLong("to"))),
                    )
                }

                else -> CoreBridge.refuse(tag, "The host has no $method.")
            }
        } catch (e: Exception) {
            CoreBridge.refuse(tag, e.message ?: e.javaClass.simpleName)
        }
    }

    /** The calendars on the phone, for the owner to choose between. */
    private fun list(): JSONArray {
        val calendars = JSONArray()
        // The projection order fixes the indexes read below: 0 id, 1 display name, 2 visible.
        // Because there is no selection, every calendar comes back and the loop does the
        // filtering.
        val cursor = context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.VISIBLE,
            ),
            null, null, null,
        )
        // query may return null, and then the result is an empty array.
        cursor?.use {
            while (it.moveToNext()) {
                // Hidden calendars are left out.
                if (it.getInt(2) == 0) continue
                // Ids go out as strings, the same form the core sends back in "calendars" and that
                // events compares with.
                calendars.put(
                    JSONObject().put("id", it.getLong(0).toString()).put("title", it.getString(1) ?: ""),
                )
            }
        }
        return calendars
    }

    /** The events between [from] and [to], on the chosen calendars — or on all of them. */
    private fun events(chosen: Set<String>, from: Long, to: Long): JSONArray {
        val events = JSONArray()

        // The window runs from [from] to [to] in epoch milliseconds. The projection order gives
        // the indexes 0 to 12 used in the loop, with index 11 the calendar id and index 12 the
        // calendar's owner account.
        val cursor = Instances.query(
            context.contentResolver, arrayOf(
                Instances.EVENT_ID,
                Instances.TITLE,
                Instances.BEGIN,
                Instances.END,
                Instances.ALL_DAY,
                Instances.EVENT_LOCATION,
                Instances.CALENDAR_DISPLAY_NAME,
                Instances.DESCRIPTION,
                Instances.ORGANIZER,
                Instances.STATUS,
                Instances.SELF_ATTENDEE_STATUS,
                Instances.CALENDAR_ID,
                Instances.OWNER_ACCOUNT,
            ), from, to,
        )

        cursor?.use {
            while (it.moveToNext()) {
                val calendar = it.getLong(11).toString()
                // Filtering is done here rather than in the query. For example, with chosen {"3"},
                // an instance whose CALENDAR_ID is 7 is skipped, while an empty set keeps all
                // instances.
                if (chosen.isNotEmpty() && calendar !in chosen) continue

                val allDay = it.getInt(4) == 1
                var start = it.getLong(2)
                var end = it.getLong(3)

                // An all-day event is a date, stored as UTC midnights; it is
                // moved to midnight in the device's own time zone.
                if (allDay) {
                    // Suppose the device is at UTC+2. A start stored as UTC midnight becomes 22:00
                    // UTC on the day before, which is local midnight, so the event keeps its
                    // calendar date on the device.
                    start = java.time.LocalDate.ofInstant(
                        java.time.Instant.ofEpochMilli(start), java.time.ZoneOffset.UTC,
                    ).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    // A one-day event ends at the next UTC midnight, so its end becomes the next
                    // local midnight and the span stays one day wide.
                    end = java.time.LocalDate.ofInstant(
                        java.time.Instant.ofEpochMilli(end), java.time.ZoneOffset.UTC,
                    ).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                }

                // A null text column becomes "", so every key is present in each event object.
                events.put(
                    JSONObject()
                        .put("id", it.getLong(0).toString())
                        .put("title", it.getString(1) ?: "")
                        .put("start", start)
                        .put("end", end)
                        .put("allDay", allDay)
                        .put("location", it.getString(5) ?: "")
                        .put("calendar", it.getString(6) ?: "")
                        .put("notes", it.getString(7) ?: "")
                        // The calendar's own account is not reported as the organizer.
                .put("organizer", it.getString(8)?.takeIf { o -> o != it.getString(12) } ?: "")
                        // A cancelled event still appears as an instance.
                .put("cancelled", it.getInt(9) == CalendarContract.Events.STATUS_CANCELED)
                        // The owner's own answer to the invitation.
                .put("myAnswer", when (it.getInt(10)) {
                            // Only a declined, tentative or unanswered invitation is named.
                            // Accepted and every other status give "".
                            CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED -> "declined"
                            CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE -> "maybe"
                            CalendarContract.Attendees.ATTENDEE_STATUS_INVITED -> "not answered"
                            else -> ""
                        }),
                )
            }
        }
        return events
    }
}
