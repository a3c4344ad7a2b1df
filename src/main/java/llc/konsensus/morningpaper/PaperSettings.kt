/*
 * Keeps the daily paper's settings in one private preferences file. Each getter supplies its own
 * default: daily off, time "07:00", printing on, no printer, not onboarded. Setters save with
 * apply(), so the write finishes in the background. next and nextMillis turn the stored "HH:mm"
 * into the next moment it falls due, and line turns the settings into a one-sentence status.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The daily paper's settings, kept in one preferences file. */
object PaperSettings {

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("paper", Context.MODE_PRIVATE)

    fun dailyOn(c: Context): Boolean = prefs(c).getBoolean("daily", false)
    fun time(c: Context): String = prefs(c).getString("time", "07:00") ?: "07:00"
    fun printing(c: Context): Boolean = prefs(c).getBoolean("printing", true)
    fun printer(c: Context): String? = prefs(c).getString("printer", null)
    fun onboarded(c: Context): Boolean = prefs(c).getBoolean("onboarded", false)

    fun setOnboarded(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("onboarded", on).apply()

    fun setDaily(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("daily", on).apply()

    fun setTime(c: Context, t: String) =
        prefs(c).edit().putString("time", t).apply()

    fun setPrinting(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("printing", on).apply()

    fun setPrinter(c: Context, name: String?) =
        prefs(c).edit().putString("printer", name).apply()

    /** The next moment after [now] at the set "HH:mm" time: today if still
     *  ahead, otherwise tomorrow. */
    fun next(c: Context, now: LocalDateTime = LocalDateTime.now()): LocalDateTime {
        // The stored time must be exactly two colon-separated integers; for example, "07:00" gives
        // h=7 and m=0.
        val (h, m) = time(c).split(":").map { it.toInt() }
        val today = now.toLocalDate().atTime(LocalTime.of(h, m))
        // A time equal to now counts as passed. With the time set to 07:00, a now of 06:30 gives
        // today at 07:00, while a now of 07:00 or 08:00 gives tomorrow at 07:00.
        return if (today.isAfter(now)) today else today.plusDays(1)
    }

    /**
     * Converts through the device's current default zone, giving the epoch milliseconds of that
     * local moment.
     */
    fun nextMillis(c: Context): Long =
        next(c).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** A one-line summary of where the daily paper stands. */
    fun line(c: Context, alarmsAllowed: Boolean): String {
        val t = "at ${time(c)}"
        val p = printer(c)
        // The checks are ordered. "Off" wins over missing alarm permission, and a missing printer
        // is reported even when printing is also off.
        return when {
            !dailyOn(c) -> "The daily paper is off."
            !alarmsAllowed -> "The daily paper waits for permission to set alarms."
            p == null -> "Written $t and kept here. No printer chosen yet."
            !printing(c) -> "Written $t and kept here. Printing is off."
            else -> "Prints $t on $p."
        }
    }
}
