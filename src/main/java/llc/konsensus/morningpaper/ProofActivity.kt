/*
 * Runs one proof step per launch, chosen by the `mode` extra, and records what it saw as JSON
 * under `out/` in the proof directory. Most steps start asynchronous work (reader setup, engine
 * calls, printer discovery, alarms) whose callbacks write the result file after the activity has
 * already finished. The `out/` directory is created before any branch runs, so every writer can
 * assume it exists. The default mode, `layouts`, and any other unknown mode are passed on to
 * PressService as a foreground service.
 */
package llc.konsensus.morningpaper

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A debug harness. Started with a `mode` extra, it runs one proof step and
 writes what it saw as JSON files under `out/` in the proof directory, then
 finishes at once. Modes it does not handle itself go to [PressService]. */
class ProofActivity : Activity() {
    /**
     * Canonicalizes base and the joined path, so `..` parts and symlinks are resolved, and returns
     * null unless the result lies strictly below base. For example, base /p with name ../x
     * resolves to /x and gives null, and name "." resolves to /p itself and also gives null,
     * because the check needs base plus a separator as prefix.
     */
    private fun within(base: File, name: String): File? {
        val root = base.canonicalFile
        val f = File(root, name).canonicalFile
        return f.takeIf { it.path.startsWith(root.path + File.separator) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = intent.getStringExtra("mode") ?: "layouts"
        // Created up front because several branches write into out/ from callbacks that run later.
        val dir = proofDir(this).also { File(it, "out").mkdirs() }
        when (mode) {
            "none" -> Unit
            "settings" ->
                startActivity(Intent(this, SettingsActivity::class.java))
            "setup" -> {
                val city = intent.getStringExtra("city")
                // The city and the lat and lon extras fall back to fixed defaults, and calendar
                // use is passed as whether READ_CALENDAR is granted at this moment. The callback
                // writes the error, or an empty string when it is null.
                ReaderSetup.first(this, "Robin", city ?: "Harbour",
                    intent.getDoubleExtra("lat", 60.17) to
                        intent.getDoubleExtra("lon", 24.94),
                    PaperSettings.time(this),
                    checkSelfPermission(Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) { error ->
                    File(dir, "out/setup.json").writeText(
                        JSONObject().put("error", error ?: "").toString())
                }
            }
            "sources" -> ReaderSetup.load(this) { setup, _, _ ->
                if (setup == null) return@load
                // Sources are added to the loaded setup in memory, and only the save below writes
                // them back. A null setup ends the mode without writing sources.json.
                intent.getStringExtra("feed")?.let {
                    ReaderSetup.add(setup, "rss", "Harbour Courier",
                        JSONObject().put("feeds", it))
                }
                if (intent.getBooleanExtra("hn", false))
                    ReaderSetup.add(setup, "hackernews", "Hacker News")
                // The book extra names a file inside the proof directory. It is copied under the
                // same name into books in noBackupFilesDir, and if either within check fails the
                // book is skipped without any record.
                intent.getStringExtra("book")?.let { file ->
                    val copy = within(proofDir(this), file) ?: return@let
                    val book = File(noBackupFilesDir, "books").apply { mkdirs() }
                    val into = within(book, file) ?: return@let
                    copy.copyTo(into, overwrite = true)
                    ReaderSetup.add(setup, "book", into.nameWithoutExtension,
                        JSONObject().put("file", into.path).put("pages", "2"))
                }
                // The save runs whether or not any extra added a source, so sources.json is
                // written even when no source was added.
                ReaderSetup.save(this, setup) { error ->
                    File(dir, "out/sources.json").writeText(
                        JSONObject().put("error", error ?: "").toString())
                }
            }
            "printnow" -> PressService.print(this)
            "calendar" -> ProofCalendar.write(this)
            "schedule" -> {
                // Rounds to the whole minute after now plus inSeconds. For example, 10:15:30 plus
                // 70 s gives 10:16:40, dropping the seconds gives 10:16:00, and adding a minute
                // gives 10:17, so the daily time is set to "10:17".
                val t = LocalDateTime.now()
                    .plusSeconds(intent.getIntExtra("inSeconds", 70).toLong())
                    .withSecond(0).plusMinutes(1)
                PaperSettings.setDaily(this, true)
                PaperSettings.setTime(this, "%02d:%02d".format(t.hour, t.minute))
                PaperSettings.setPrinting(this,
                    intent.getBooleanExtra("printing", true))
                // Arms only after daily, time and printing are all stored. The record then reads
                // the values back through PaperSettings rather than using the local ones.
                Schedule.arm(this)
                File(dir, "out/p8-schedule.json").writeText(JSONObject()
                    .put("time", PaperSettings.time(this))
                    .put("printing", PaperSettings.printing(this))
                    .put("line", PaperSettings.line(this, Schedule.allowed(this)))
                    .toString())
            }
            "alarm" -> {
                // With the default of 120 s, the alarm is set 120000 ms after the current
                // wall-clock time.
                val at = System.currentTimeMillis() +
                    intent.getIntExtra("inSeconds", 120) * 1000L
                val run = Intent(this, PressService::class.java)
                    .setAction(PressService.ACTION_PROOF)
                    .putExtra("mode", "alarm")
                    .putExtra("alarmAt", at)
                // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras. Running this mode again therefore moves the single pending alarm
                // instead of adding another.
                val operation = PendingIntent.getForegroundService(this, 7, run,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val alarms = getSystemService(AlarmManager::class.java)
                // Alarm-clock alarms fire at an exact time. The null show intent means no activity
                // is tied to the alarm's display.
                alarms.setAlarmClock(AlarmManager.AlarmClockInfo(at, null), operation)
                File(dir, "out/p1-scheduled.json").writeText(JSONObject()
                    .put("alarmAt", at)
                    .put("canExact", alarms.canScheduleExactAlarms())
                    .toString())
            }
            "raster" -> startService(
                Intent(this, RasterProof::class.java)
                    .putExtra("name", intent.getStringExtra("name")))
            "read" -> {
                val source = JSONObject(intent.getStringExtra("source") ?: return finish())
                val name = intent.getStringExtra("name") ?: "read"
                // The output file takes its name from the name extra and holds the engine's result
                // object, or the whole reply when there is none, indented by one space.
                Engine.start(applicationContext) {
                    Engine.call("debug.read",
                        JSONObject().put("source", source)) { _, json, _ ->
                        File(dir, "out/$name.json").writeText(
                            (json.optJSONObject("result") ?: json).toString(1))
                    }
                }
            }
            "fetch" -> {
                val url = intent.getStringExtra("url") ?: return finish()
                val name = intent.getStringExtra("name") ?: "fetch"
                Engine.start(applicationContext) {
                    Engine.call("debug.fetch",
                        JSONObject().put("url", url)) { _, json, _ ->
                        // Fetch the same url from the platform side too, off the main thread, on a
                        // worker that ends once the fetch is done.
                        val worker = Executors.newSingleThreadExecutor()
                        worker.execute {
                            // The platform outcome is kept as a short string, so any failure,
                            // including an error HTTP status that makes inputStream throw, is
                            // recorded beside the engine's answer instead of being lost.
                            val platform = try {
                                val c = URL(url).openConnection() as HttpURLConnection
                                c.connectTimeout = 15000
                                c.readTimeout = 15000
                                val code = c.responseCode
                                // The body is read in full only to count its bytes.
                                val size = c.inputStream.use { it.readBytes().size }
                                "status $code, $size bytes"
                            } catch (e: Exception) {
                                "error $e"
                            }
                            File(dir, "out/$name.json").writeText(JSONObject()
                                .put("url", url)
                                .put("engine", json.optJSONObject("result") ?: json)
                                .put("platform", platform)
                                .toString(1))
                        }
                        worker.shutdown()
                    }
                }
            }
            "ipp" -> {
                // Starts a stand-in printer on this phone, looks for it on the
                //    network for a while, then asks it and locks it as the
                //    printer; the record is written either way.
                StandInPrinter.start(this,
                    intent.getIntExtra("hostPort", 18631))
                // One record is shared by the finder callback and the delayed step, and each adds
                // its own keys to it.
                val record = JSONObject()
                var seen = emptyList<PrinterFinder.Found>()
                // The callback can fire many times, and each call replaces both seen and the found
                // list with the latest results.
                val finder = PrinterFinder(applicationContext) { found ->
                    seen = found
                    record.put("found", JSONArray(found.map {
                        JSONObject().put("name", it.name)
                            .put("ipp", it.uri != null)
                            .put("uuidInTxt", it.uuid != null)
                    }))
                    found.firstOrNull { it.name == StandInPrinter.NAME }?.uri
                        ?.let { record.put("standInUri", it) }
                }
                finder.start()
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        finder.stop()
                        val found = seen.firstOrNull { it.name == StandInPrinter.NAME }
                        val uri = found?.uri ?: run {
                            File(dir, "out/p8-lock.json").writeText(record
                                .put("error", "the stand-in was not found")
                                .toString(1))
                            return@postDelayed
                        }
                        Engine.start(applicationContext) {
                            // The lock is requested only from inside the ask callback, so the two
                            // calls always run in order.
                            Engine.call("printer.ask",
                                JSONObject().put("uri", uri)) { _, asked, _ ->
                                record.put("asked", asked)
                                Engine.call("printer.lock",
                                    JSONObject().put("uri", uri)) { ok, r, _ ->
                                    if (ok) PaperSettings.setPrinter(
                                        applicationContext,
                                        r.getJSONObject("result").getString("name"))
                                    File(dir, "out/p8-lock.json").writeText(
                                        record.put("ok", ok).put("answer", r)
                                            .toString(1))
                                }
                            }
                        }
                    }, 8000)
            }
            "unlock" -> {
                // Forgets the locked printer and clears the printed marks
                //    from today's paper.
                File(noBackupFilesDir, "Morning Paper/printer-lock.json").delete()
                PaperSettings.setPrinter(this, null)
                // The marks are cleared only when today's paper exists. Otherwise the mode ends
                // after the lock file and printer setting are gone.
                TodaysPaper.read(this)?.let {
                    it.remove("printed")
                    it.remove("printedOk")
                    TodaysPaper.write(this, it, null)
                }
            }
            else -> startForegroundService(Intent(this, PressService::class.java)
                .setAction(PressService.ACTION_PROOF)
                .putExtra("mode", mode))
        }
        // Runs as soon as the branch has started its work. Later callbacks write through dir and
        // applicationContext, not through this activity.
        finish()
    }
}
