/*
 * Runs the paper pipeline inside a foreground service. Every start first goes to the foreground,
 * then picks a job by intent action. The jobs are: writing today's paper through Engine into
 * TodaysPaper, printing the stored PDF, a scheduled write-then-print that re-arms Schedule, or a
 * proof hook. The running flag lets only one job go ahead until finish clears it and stops the
 * service. Outcomes are recorded in TodaysPaper, and a failed print also posts an alert.
 */
package llc.konsensus.morningpaper

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that writes the paper and sends it to the printer,
 * showing an ongoing notification while it works.
 */
class PressService : Service() {

    companion object {
        const val ACTION_WRITE = "llc.konsensus.morningpaper.WRITE"
        const val ACTION_PRINT = "llc.konsensus.morningpaper.PRINT"
        const val ACTION_SCHEDULED = "llc.konsensus.morningpaper.SCHEDULED"
        const val ACTION_PROOF = "llc.konsensus.morningpaper.PROOF"

        /**
         * The ongoing progress notification and failure alerts use separate channels. The fixed
         * ids NOTE and ALERT mean each new notification replaces the previous one of its kind.
         */
        const val CHANNEL = "press"
        const val CHANNEL_ALERTS = "alerts"
        const val NOTE = 1
        const val ALERT = 2

        fun write(context: Context) {
            // startForegroundService obliges the service to call startForeground soon after
            // starting, which onStartCommand does before anything else.
            context.startForegroundService(
                Intent(context, PressService::class.java).setAction(ACTION_WRITE))
        }

        fun print(context: Context) {
            context.startForegroundService(
                Intent(context, PressService::class.java).setAction(ACTION_PRINT))
        }
    }

    /**
     * Stays true from the accepted start until finish runs.
     */
    private var running = false

    override fun onBind(i: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the running check, so even a start that is then ignored still meets the
        // foreground requirement.
        startForeground(NOTE, note(getString(R.string.writing)),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)

        // A second start while one is already running changes nothing.
        if (running) return START_NOT_STICKY
        running = true

        when (intent?.action) {
            // If the engine fails to start, the service finishes without printing and records
            // nothing.
            ACTION_PRINT -> Engine.start(this) { err ->
                if (err != null) finish() else printToday { finish() }
            }
            ACTION_PROOF -> {
                val proof = ProofHooks.on
                // ProofHooks.on is read once here. A null value means no hook, and proof.run
                // receives the start intent along with a callback that finishes the service.
                if (proof == null) {
                    // No proof hook installed: stop without writing anything.
                    finish()
                } else proof.run(this, intent) { finish() }
            }
            ACTION_SCHEDULED -> writeToday { ok ->
                if (ok && PaperSettings.printing(this) && PaperSettings.printer(this) != null)
                    printToday { finish() } else finish()
                // Runs whatever the outcome, but after printToday has only issued its call, not
                // after the print answers.
                Schedule.arm(this)
            }
            else -> writeToday { finish() }   // WRITE, and anything unspecified
        }
        // Not sticky, so the system does not restart this start if the process is killed.
        return START_NOT_STICKY
    }

    /** Prints today's stored PDF. done() runs once the print call has answered,
     *  or at once when there is no file to print. */
    private fun printToday(done: () -> Unit) {
        // A missing stored paper becomes an empty object, so its empty pdfFile ends the call at
        // once.
        val written = TodaysPaper.read(this) ?: JSONObject()
        val file = written.optString("pdfFile")
        if (file.isEmpty()) { done(); return }

        val params = JSONObject().put("file", file)
            .put("title", "Morning Paper ${written.optString("day")}")
        // On success the note is result.line, or an empty string if that is absent; on failure it
        // is the error text. The note goes into TodaysPaper along with the ok flag.
        Engine.call("printer.print", params) { ok, out, _ ->
            val line = if (ok) out.optJSONObject("result")?.optString("line") ?: ""
                       else out.optString("error")
            TodaysPaper.note(this, line, ok)
            if (!ok) tell(line)
            done()
        }
    }

    /** Posts an alert notification for a failed print. */
    private fun tell(words: String) {
        // Tapping the alert opens MainActivity and dismisses the alert.
        val n = Notification.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_press)
            .setContentTitle(getString(R.string.print_failed))
            .setContentText(words)
            .setStyle(Notification.BigTextStyle().bigText(words))
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(ALERT, n)
    }

    /**
     * Starts the engine and then asks for the user's own paper or a sample. It stores the answer
     * and any blob in TodaysPaper, then reports success to done.
     */
    private fun writeToday(done: (ok: Boolean) -> Unit) {
        Engine.start(this) { err ->
            if (err != null) {
                // An engine start error is stored as a record holding only the error, with no
                // blob.
                TodaysPaper.write(this, JSONObject().put("error", err), null)
                return@start done(false)
            }
            // Onboarded users get their own paper; everyone else gets a sample
            // built from the bundled setup.
            val own = PaperSettings.onboarded(this)
            val params = if (own) JSONObject() else JSONObject().put("setup",
                JSONObject(assets.open("sample/setup.json")
                    .use { it.readBytes().decodeToString() }))
            Engine.call(if (own) "paper.today" else "paper.sample", params) { ok, out, blob ->
                val written = JSONObject().put("written", LocalDate.now().toString())
                // Success needs both ok and a blob. An ok answer without a blob goes to the error
                // branch, which stores "no answer" unless the answer carries an error.
                if (ok && blob != null) {
                    val w = out.optJSONObject("result")
                    TodaysPaper.write(this, written
                        .put("day", w?.optString("day") ?: "")
                        .put("pdfFile", w?.optString("pdfFile") ?: "")
                        .put("own", own)
                        .put("sources", w?.optJSONArray("sources") ?: JSONArray())
                        .put("sides", w?.optInt("sides", 0) ?: 0), blob)
                } else {
                    TodaysPaper.write(this, written.put("error",
                        out.optString("error", "no answer")), null)
                }
                done(ok && blob != null)
            }
        }
    }

    /**
     * Clearing running lets the next start run a job.
     */
    private fun finish() { running = false; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }

    private fun note(text: String): Notification {
        // Tapping the progress notification opens MainActivity, and setOngoing keeps it from being
        // swiped away while a job runs.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_press)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}
