/*
 * Keeps at most one exact alarm-clock alarm for the daily press, which arm registers or cancels
 * from PaperSettings and the exact-alarm grant. Registering and cancelling both build the
 * PendingIntent in operation, so a cancel matches the registered alarm and a new arm replaces the
 * old one.
 */
package llc.konsensus.morningpaper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** The daily press, as a wake-capable clock alarm at the time the user set. */
object Schedule {
    fun arm(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)
        if (!PaperSettings.dailyOn(c) || !am.canScheduleExactAlarms()) {
            // Off, or the grant was taken away: cancel rather than register
            // an alarm that will be refused.
            am.cancel(operation(c))
            return
        }
        // The show intent is what the system opens when the user taps the alarm shown in the clock
        // UI.
        val show = PendingIntent.getActivity(c, 2, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // setAlarmClock fires once, at PaperSettings.nextMillis, so each later day needs another
        // arm.
        am.setAlarmClock(AlarmManager.AlarmClockInfo(PaperSettings.nextMillis(c), show), operation(c))
    }

    /** Whether an exact alarm may be set at all. */
    fun allowed(c: Context): Boolean =
        c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * The same request code, action and target give an equal PendingIntent on every call, and
     * FLAG_UPDATE_CURRENT updates that one instead of adding another.
     */
    private fun operation(c: Context): PendingIntent =
        PendingIntent.getForegroundService(
            c, 1,
            Intent(c, PressService::class.java).setAction(PressService.ACTION_SCHEDULED),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
