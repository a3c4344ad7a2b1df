/*
 * Creates two notification channels at process start: "press" at low importance with no badge, and
 * "alerts" at default importance.
 */
package llc.konsensus.morningpaper

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Registers the app's notification channels at process start. */
class PaperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) ProofHooks.on = ProofRunner
        StandInPrinter.resume(this)
        val channel = NotificationChannel(
            PressService.CHANNEL, getString(R.string.channel_press), NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        val alerts = NotificationChannel(
            PressService.CHANNEL_ALERTS, getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating channels again with existing IDs on each start keeps the user's settings for
        // them.
        getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(channel, alerts)
        )
    }
}
