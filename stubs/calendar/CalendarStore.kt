/*
 * Stand-in for the device's calendar provider (authority com.android.calendar): a ContentProvider
 * on SQLite in the app's files, with only the calendars and events columns the app writes and
 * reads. instances/when/{begin}/{end} gives one instance per event that meets the window, with its
 * calendar's display name and owner account (no recurrence); all-day events keep their UTC days.
 */
package stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import java.io.File
import org.robolectric.Robolectric

class CalendarStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.openOrCreateDatabase(File(context!!.filesDir, "calendar.db"), null)
        db.execSQL("CREATE TABLE IF NOT EXISTS Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, " +
            "name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER, ownerAccount TEXT, " +
            "visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER)")
        db.execSQL("CREATE TABLE IF NOT EXISTS Events (_id INTEGER PRIMARY KEY, " +
            "calendar_id INTEGER NOT NULL REFERENCES Calendars(_id), title TEXT, dtstart INTEGER NOT NULL, " +
            "dtend INTEGER NOT NULL, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT NOT NULL, eventLocation TEXT, " +
            "description TEXT, organizer TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE VIEW IF NOT EXISTS Instances AS SELECT Events._id AS _id, Events._id AS event_id, title, " +
            "dtstart AS begin, dtend AS end, allDay, eventLocation, description, organizer, eventStatus, selfAttendeeStatus, " +
            "calendar_id, calendar_displayName, ownerAccount, visible FROM Events JOIN Calendars ON calendar_id = Calendars._id")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val path = uri.pathSegments
        return when {
            path == listOf("calendars") -> db.query("Calendars", projection, selection, args, null, null, sort)
            // As Android's provider: an instance meets the window when begin <= its end and end >= its begin.
            path.size == 4 && path[0] == "instances" && path[1] == "when" -> db.query("Instances", projection,
                "begin <= ? AND end >= ?" + (selection?.let { " AND ($it)" } ?: ""),
                arrayOf(path[3].toLong().toString(), path[2].toLong().toString()) + (args ?: emptyArray()), null, null, sort)
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
    }

    /** The new row's URI, whose last segment is its id; null when the row is refused. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = when (uri.pathSegments) {
            listOf("calendars") -> if (uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)) "Calendars"
                else throw IllegalArgumentException("Only a sync adapter may add a calendar")
            listOf("events") -> "Events"
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        val id = db.insert(table, null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("The calendar stand-in does not update")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("The calendar stand-in does not delete")

    override fun getType(uri: Uri): String? = null

    companion object {
        /** Registers the stand-in under com.android.calendar for the running app. */
        fun register(): CalendarStore = Robolectric.buildContentProvider(CalendarStore::class.java)
            .create(ProviderInfo().apply { authority = CalendarContract.AUTHORITY }).get()
    }
}
