/*
 * Measures the layout engine on the device. Each request JSON in the proof input directory is sent
 * to the engine once, and the run records timed PSS marks, the latest columns report, and the
 * HTML, JSON and optional PDF answers. Requests run strictly one after another, because the start
 * time, marks and columns are shared fields reset for each request. Alarm mode first records how
 * late the start was and runs a single request. Layouts mode adds a PDF drawing step once the
 * batch ends. A done.txt file written at the end signals completion.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-device measurement rig: runs the request files through the engine and records
 * timings and results to the app's own external files directory.
 */
internal object ProofRunner : ProofHooks.Listener {
    private val main = Handler(Looper.getMainLooper())
    private var started = 0L
    private var marks = JSONArray()
    /**
     * Set only between a request's start and its answer, so marks and columns reports arriving
     * outside that window are dropped rather than attributed to a record.
     */
    private var active = false
    // The latest columns report the engine emits; attached to the scenario's record.
    private var columns: JSONObject? = null

    override fun mark(step: String) {
        if (!active) return
        marks.put(JSONObject()
            .put("step", step)
            .put("ms", SystemClock.elapsedRealtime() - started)
            .put("pssKb", Debug.getPss()))
    }

    override fun columns(json: JSONObject) {
        if (active) columns = json
    }

    /** Runs the requested scenarios one at a time. */
    override fun run(service: PressService, intent: Intent, done: () -> Unit) {
        // Any mode other than alarm runs the whole batch; only layouts adds the PDF step.
        val mode = intent.getStringExtra("mode") ?: "layouts"
        val dir = proofDir(service)
        val out = File(dir, "out").apply { mkdirs() }
        val pm = service.getSystemService(PowerManager::class.java)
        var limit = Int.MAX_VALUE
        // The alarm reading is taken before the engine starts.
        if (mode == "alarm") {
            // The late time is startedAt minus alarmAt. A missing extra makes alarmAt 0, so the
            // late time then equals the current epoch millis.
            val at = intent.getLongExtra("alarmAt", 0)
            val now = System.currentTimeMillis()
            File(out, "p1.json").writeText(
                JSONObject()
                    .put("alarmAt", at).put("startedAt", now).put("lateMs", now - at)
                    .put("deviceIdle", pm.isDeviceIdleMode)
                    .put("interactive", pm.isInteractive)
                    .toString())
            limit = 1 // only one request in alarm mode
        }
        // Only .json files are taken, sorted by name. A missing directory gives an empty batch
        // that finishes at once. In alarm mode, take keeps just a.json out of a.json and b.json.
        val requests = (File(dir, "in").listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .sortedBy { it.name }.take(limit)
        val target = File(out, if (mode == "alarm") "alarm" else "blink").apply { mkdirs() }
        // If the engine fails to start, only error.txt is written and done is called without
        // writing done.txt.
        Engine.start(service) { error ->
            if (error != null) {
                File(out, "error.txt").writeText(error)
                return@start done()
            }
            fun next(i: Int) {
                if (i >= requests.size) {
                    // The PDF step reads the first request's HTML output, so it can only run after
                    // the batch has written it.
                    if (mode == "layouts") pdfDocumentDraw(service, target, requests.firstOrNull()) { finish(out, done) }
                    else finish(out, done)
                    return
                }
                val name = requests[i].nameWithoutExtension
                val request = JSONObject(requests[i].readText())
                // All shared state is reset before the first mark, so each record holds only its
                // own marks, timed from this start.
                active = true
                started = SystemClock.elapsedRealtime()
                marks = JSONArray()
                columns = null
                mark("start")
                Engine.call("paper.layout", request) { ok, json, blob ->
                    mark("answered")
                    active = false
                    val record = JSONObject().put("ok", ok).put("marks", marks)
                        .put("columns", columns?.optJSONArray("columns") ?: JSONArray())
                    if (ok) {
                        val result = json.getJSONObject("result")
                        File(target, "$name.html").writeText(result.optString("html"))
                        // The HTML is removed after it has been written to its own file, so the
                        // record keeps only the other result fields.
                        result.remove("html")
                        record.put("result", result)
                    } else {
                        record.put("error", json.optString("error"))
                    }
                    File(target, "$name.json").writeText(record.toString(1))
                    if (blob != null) File(target, "$name.pdf").writeBytes(blob)
                    // Posting to the main looper lets this callback return before the next request
                    // begins, rather than nesting every request inside the previous answer.
                    main.post { next(i + 1) }
                }
            }
            next(0)
        }
    }

    private fun finish(out: File, done: () -> Unit) {
        File(out, "done.txt").writeText(System.currentTimeMillis().toString())
        done()
    }

    /**
     * Draws the first fitted page of the batch onto an A4 [PdfDocument] page
     * and writes it next to the batch's output.
     */
    private fun pdfDocumentDraw(context: Context, target: File, first: File?, done: () -> Unit) {
        val html = first?.let { File(target, "${it.nameWithoutExtension}.html") }
            ?.takeIf(File::exists)?.readText()
        // With no first request, or no HTML output for it, the step is skipped and done runs at
        // once.
        if (html == null) return done()
        val app = context.applicationContext
        val sheet = Press.Sheet(app, html, File(EngineFiles.unpack(context), "layout"),
            null, 794, 2246, 1)
        sheet.load {
            main.postDelayed({
                val pdf = PdfDocument()
                val s = PdfDocument.PageInfo.Builder(595, 842, 1).create()
                val page = pdf.startPage(s)
                val d = context.resources.displayMetrics.density
                // Dividing by density cancels the view's pixel density. The 0.75 factor then takes
                // 794 units to 595.5, close to the 595-wide page. At density 2.75, the overall
                // factor is about 0.273.
                page.canvas.scale(0.75f / d, 0.75f / d)
                sheet.web.draw(page.canvas)
                pdf.finishPage(page)
                File(target, "p5-pdfdocument.pdf").outputStream().use(pdf::writeTo)
                pdf.close()
                sheet.close()
                done()
            }, 2000) // draws after a fixed settle delay
        }
    }
}
