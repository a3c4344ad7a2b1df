/*
 * Wraps the engine's setup calls, plus a few local helpers used while setting up the reader. load,
 * save and first each start the engine with Engine.start, then make one named call and hand the
 * engine's error string, or null, to the callback. first also turns on local daily settings and
 * arms Schedule, but only after the engine accepts the setup. place looks up a city on one
 * background thread and delivers the answer on the main looper. add edits a setup JSON in place,
 * and adoptBook with safeName copies a picked book into no-backup storage under a size cap.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.net.Uri
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Reader setup as stored by the engine: loading, saving, first run, and sources. */
object ReaderSetup {

    /** Largest book that is copied in. */
    const val MAX_BOOK = 64L * 1024 * 1024

    /** Where geocoding happens, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()

    /** Setup plus the installed looks, or the reason there is none. */
    fun load(c: Context, done: (JSONObject?, JSONArray, String?) -> Unit) {
        // Every call waits for the engine to start; a start error goes to done with a null setup
        // and empty looks, and no call is made.
        Engine.start(c) { err ->
            if (err != null) { done(null, JSONArray(), err); return@start }
            Engine.call("setup.get", JSONObject()) { ok, env, _ ->
                val r = env.optJSONObject("result") ?: JSONObject()
                val setup = r.optJSONObject("setup")
                val looks = r.optJSONArray("looks") ?: JSONArray()
                done(setup, looks, if (ok) null else env.optString("error"))
            }
        }
    }

    /** Store the setup; `done` gets the engine's error, or null. */
    fun save(c: Context, setup: JSONObject, done: (String?) -> Unit) {
        Engine.start(c) { err ->
            if (err != null) { done(err); return@start }
            // The setup object is sent as is, under the "setup" key.
            val args = JSONObject().put("setup", setup)
            Engine.call("setup.put", args) { ok, env, _ ->
                done(if (ok) null else env.optString("error"))
            }
        }
    }

    /** Create the first setup and, once the engine accepts it, turn the
     *  daily paper on at `time`. */
    fun first(
        c: Context,
        name: String,
        city: String,
        place: Pair<Double, Double>?,
        time: String,
        calendar: Boolean,
        done: (String?) -> Unit,
    ) {
        // Fahrenheit and locale come from the device's default locale at call time, not from the
        // chosen city.
        val p = JSONObject()
            .put("name", name)
            .put("city", city)
            .put("time", time)
            .put("calendar", calendar)
            // Countries that read weather in Fahrenheit.
            .put("fahrenheit",
                Locale.getDefault().country in setOf("US", "LR", "MM"))
            .put("locale", Locale.getDefault().toLanguageTag())
        // Coordinates are sent only when a place was resolved; otherwise the engine gets the city
        // name alone.
        if (place != null) p.put("latitude", place.first).put("longitude", place.second)
        Engine.start(c) { err ->
            if (err != null) { done(err); return@start }
            Engine.call("setup.first", p) { ok, env, _ ->
                if (ok) {
                    // Local flags change only on success, so a failed call leaves onboarding
                    // untouched; the time is stored before Schedule.arm, which reads dailyOn and
                    // nextMillis back from PaperSettings.
                    PaperSettings.setOnboarded(c, true)
                    PaperSettings.setDaily(c, true)
                    PaperSettings.setTime(c, time)
                    Schedule.arm(c)
                }
                done(if (ok) null else env.optString("error"))
            }
        }
    }

    /** A city, geocoded. Off the main thread, the answer back on it. */
    fun place(c: Context, city: String, done: (Place) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        // With no geocoder, done runs at once on the caller's thread instead of being posted.
        if (!Geocoder.isPresent()) { done(Place.NoFinder); return }
        // The single-thread executor runs lookups one at a time, in the order they were submitted.
        worker.execute {
            val placed = try {
                // Asks for at most one match; a null list, an empty list or any exception all
                // become Unknown.
                Geocoder(c, Locale.getDefault())
                    .getFromLocationName(city, 1)
                    ?.firstOrNull()
                    ?.let { Place.Found(it.latitude, it.longitude) }
                    ?: Place.Unknown
            } catch (e: Exception) {
                Place.Unknown
            }
            main.post { done(placed) }
        }
    }

    /**
     * Found holds the first match's coordinates; Unknown covers both no match and a failed lookup.
     */
    sealed class Place {
        data class Found(val latitude: Double, val longitude: Double) : Place()
        object Unknown : Place()
        /** No geocoder on the device at all. */
        object NoFinder : Place()
    }

    /** Append a source of `kind`, minting an id the setup does not already
     *  use (feed, feed2, …) so two can exist side by side. */
    fun add(setup: JSONObject, kind: String, name: String,
            values: JSONObject = JSONObject()): JSONObject {
        // When "sources" is absent, a new array is put into setup, so the caller's object is
        // changed and also returned.
        val list = setup.optJSONArray("sources") ?: JSONArray().also { setup.put("sources", it) }
        // A source without an id contributes an empty string to the taken set.
        val taken = (0 until list.length()).map { list.getJSONObject(it).optString("id") }.toSet()
        var id = kind
        var n = 2
        // Suffixes start at 2 and the lowest free one wins: with feed and feed3 taken, kind feed
        // becomes feed2.
        while (id in taken) { id = "$kind${n}"; n++ }
        list.put(JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("name", name)
            .put("enabled", true)
            .put("values", values))
        return setup
    }

    /** Copy a picked book into app-private storage by streaming it, not by
     *  reading it into memory. */
    fun adoptBook(c: Context, uri: Uri): File? {
        // The display name comes from the provider; no cursor or no row falls back to "book.txt",
        // while a query exception returns null before any file is made.
        val name = try {
            c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)
                ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
                ?: "book.txt"
        } catch (e: Exception) {
            return null
        }
        // A name already in books is overwritten by the new copy once it is whole; until then it
        // goes to a part file, which a failure deletes.
        val dir = File(c.noBackupFilesDir, "books").apply { mkdirs() }
        // A name from outside this device gets separators and control
        // characters replaced before it touches the filesystem.
        val dest = File(dir, safeName(name))
        val part = File(dir, dest.name + ".part")
        return try {
            c.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Stop writing past the bound rather than trusting
                        // that the user picked something reasonable.
                        if (total > MAX_BOOK) throw IOException("too large")
                        out.write(buf, 0, n)
                    }
                }
                part.renameTo(dest)
            }
            dest
        } catch (e: Exception) {
            // Any failure, including the size limit, returns null instead of the file.
            part.delete()
            null
        }
    }

    /** A filename that cannot escape its directory. */
    fun safeName(name: String): String {
        // Example: "../a/b" becomes ".._a_b", then trimStart drops the leading dots to give
        // "_a_b"; the result is capped at 120 characters.
        val cleaned = name
            .map { if (it == '/' || it == '\\' || it.isISOControl()) '_' else it }
            .joinToString("")
            .trimStart('.')
            .take(120)
        // A name made only of dots, such as "...", trims to empty and becomes "book.txt".
        return cleaned.ifBlank { "book.txt" }
    }
}
