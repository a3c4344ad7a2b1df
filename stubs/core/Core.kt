/*
 * Stand-in for the PaperBridge native library (the core engine): its protocol and its methods.
 * Requests run on worker threads; every event goes to CoreBridge.onEvent on the main looper. The
 * core's own requests to the host go out under negative tags and wait for nativeBlob's reply.
 */
package stubs.core

import android.os.Handler
import android.os.Looper
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import llc.konsensus.morningpaper.CoreBridge
import org.json.JSONArray
import org.json.JSONObject

object Core {
    /** Where the core keeps its files, and the unpacked resources. */
    lateinit var root: File
    lateinit var resources: File

    private val workers = Executors.newCachedThreadPool { Thread(it, "core").apply { isDaemon = true } }
    private val waiting = ConcurrentHashMap<Long, CompletableFuture<Pair<JSONObject, ByteArray?>>>()
    private val lastAsk = AtomicLong(0)

    /** The looks the core lays out: id, label, and whether it may be chosen (unpaid: no). */
    private val looks = listOf(Triple("original", "Original", true), Triple("broadsheet", "Broadsheet", false))

    fun start(config: JSONObject): Int {
        root = File(config.optString("root").ifEmpty { return 2 })
        resources = File(config.optString("resources"))
        if (!root.isDirectory && !root.mkdirs()) return 3
        log("core started in $root")
        return 0
    }

    private fun emit(event: JSONObject, blob: ByteArray?, tag: Long) {
        val bytes = event.toString().toByteArray(Charsets.UTF_8)
        Handler(Looper.getMainLooper()).post { CoreBridge.onEvent(bytes, blob, tag) }
    }

    fun log(line: String) = emit(JSONObject().put("log", line), null, 0)

    /** One request from the app, answered under its tag. */
    fun send(request: JSONObject, tag: Long) = workers.execute {
        val event = JSONObject().put("answer", tag)
        var blob: ByteArray? = null
        try {
            val (result, b) = handle(request.optString("method"), request.optJSONObject("params") ?: JSONObject())
            event.put("ok", true).put("result", result)
            blob = b
        } catch (e: Refused) {
            event.put("ok", false).put("error", e.message)
        } catch (e: Exception) {
            log("${request.optString("method")} failed: ${e.stackTraceToString()}")
            event.put("ok", false).put("error", "The core failed: ${e.message ?: e.javaClass.simpleName}")
        }
        emit(event, blob, tag)
    }

    /** Asks the host and waits for its reply, which comes back through [reply]. */
    val ask: Ask = { method, params ->
        val tag = -lastAsk.incrementAndGet()
        val reply = CompletableFuture<Pair<JSONObject, ByteArray?>>()
        waiting[tag] = reply
        emit(JSONObject().put("ask", tag).put("method", method).put("params", params), null, tag)
        val (meta, blob) = try {
            reply.get(300, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            throw Refused("The app did not answer $method.")
        } finally {
            waiting.remove(tag)
        }
        if (!meta.optBoolean("ok")) throw Refused(meta.optString("error", "$method was refused."))
        HostAnswer(meta.optJSONObject("result") ?: JSONObject(), blob)
    }

    fun reply(tag: Long, meta: JSONObject, blob: ByteArray?) {
        waiting[tag]?.complete(meta to blob)
    }

    private fun handle(method: String, p: JSONObject): Pair<JSONObject, ByteArray?> = when (method) {
        "setup.get" -> JSONObject().put("setup", stored() ?: JSONObject.NULL)
            .put("looks", JSONArray(looks.map { (id, label, allowed) ->
                JSONObject().put("id", id).put("label", label).put("allowed", allowed) })) to null
        "setup.put" -> JSONObject().put("setup", store(p.optJSONObject("setup") ?: throw Refused("There is no setup to store."))) to null
        "setup.first" -> JSONObject().put("setup", store(first(p))) to null
        "paper.today" -> paper(stored() ?: throw Refused("There is no setup yet."), true, LocalDate.now().toString())
        "paper.sample" -> paper(p.optJSONObject("setup") ?: throw Refused("There is no sample setup."), false, "sample")
        "paper.layout" -> Layout.paper(p, File(resources, "layout"), ask)
        "debug.read" -> Sources.read(p.optJSONObject("source") ?: throw Refused("Which source?"),
            stored() ?: JSONObject(), LocalDate.now().toString(), false, ask) to null
        "debug.fetch" -> Sources.fetch(p.optString("url"), ask).let { (code, body) ->
            JSONObject().put("url", p.optString("url")).put("status", code).put("bytes", body.size) } to null
        else -> if (method.startsWith("printer.")) PrinterMethods.handle(root, method, p, ask) to null
            else throw Refused("The core has no method “$method”.")
    }

    private val setupFile get() = File(root, "setup.json")

    @Synchronized
    private fun stored(): JSONObject? = setupFile.takeIf { it.exists() }?.let { JSONObject(it.readText()) }

    /** Checks a setup and keeps it; one it can't use is refused with words for the reader. */
    @Synchronized
    private fun store(setup: JSONObject): JSONObject {
        if (setup.optJSONObject("reader")?.optString("name").isNullOrBlank()) throw Refused("The setup has no reader's name.")
        val time = setup.optJSONObject("schedule")?.optString("time", "07:00") ?: "07:00"
        if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(time)) throw Refused("“$time” is not a time of day.")
        val look = setup.optJSONObject("settings")?.optString("paper.look", "original") ?: "original"
        val (_, label, allowed) = looks.find { it.first == look } ?: throw Refused("There is no look called “$look”.")
        if (!allowed) throw Refused("The $label look needs a purchase.")
        val sources = setup.optJSONArray("sources") ?: JSONArray()
        val ids = mutableSetOf<String>()
        for (i in 0 until sources.length()) {
            val s = sources.optJSONObject(i) ?: throw Refused("A source of the setup is not one.")
            val name = s.optString("name").ifBlank { s.optString("id") }
            val values = s.optJSONObject("values") ?: JSONObject()
            if (s.optString("kind") !in Sources.kinds)
                throw Refused("“$name” is a kind of source this paper doesn't know (“${s.optString("kind")}”).")
            if (!ids.add(s.optString("id")) || s.optString("id").isBlank()) throw Refused("Two sources share the name “${s.optString("id")}”.")
            when (s.optString("kind")) {
                "rss" -> if (Sources.feeds(values).isEmpty()) throw Refused("“$name” has no feed address.")
                "book" -> if (values.optString("file").isBlank()) throw Refused("“$name” has no book file.")
                "weather" -> if (values.optDouble("latitude").isNaN() || values.optDouble("longitude").isNaN())
                    throw Refused("“$name” has no place.")
            }
        }
        val tmp = File(root, "setup.json.tmp")
        root.mkdirs()
        tmp.writeText(setup.toString(1))
        tmp.renameTo(setupFile)
        return setup
    }

    /** The first setup, from what the first-run screen asked. */
    private fun first(p: JSONObject): JSONObject {
        val name = p.optString("name").trim()
        if (name.isEmpty()) throw Refused("Please write the reader's name: it heads the paper.")
        val city = p.optString("city").trim()
        val sources = JSONArray()
        fun source(kind: String, label: String, values: JSONObject) = sources.put(JSONObject().put("id", kind)
            .put("kind", kind).put("name", label).put("enabled", true).put("values", values))
        if (p.has("latitude") && p.has("longitude"))
            source("weather", if (city.isEmpty()) "Weather" else "Weather in $city", JSONObject()
                .put("latitude", p.getDouble("latitude")).put("longitude", p.getDouble("longitude")).put("city", city))
        if (p.optBoolean("calendar")) source("calendar", "Calendars", JSONObject())
        return JSONObject()
            .put("reader", JSONObject().put("name", name).put("city", city).put("locale", p.optString("locale")))
            .put("fahrenheit", p.optBoolean("fahrenheit"))
            .put("schedule", JSONObject().put("enabled", true).put("time", p.optString("time", "07:00")))
            .put("settings", JSONObject().put("paper.look", "original"))
            .put("sources", sources)
    }

    /** Reads a setup's enabled sources, lays the paper out and keeps its PDF under root. */
    private fun paper(setup: JSONObject, keep: Boolean, name: String): Pair<JSONObject, ByteArray> {
        val day = LocalDate.now().toString()
        val list = setup.optJSONArray("sources") ?: JSONArray()
        val read = (0 until list.length()).map { list.getJSONObject(it) }
            .filter { it.optBoolean("enabled", true) }
            .map { Sources.read(it, setup, day, keep, ask) }
        val books = read.mapNotNull { it.optJSONObject("book") }
        val content = JSONObject().put("title", "Morning Paper")
            .put("reader", setup.optJSONObject("reader")?.optString("name") ?: "")
            .put("day", day)
            .put("look", setup.optJSONObject("settings")?.optString("paper.look", "original") ?: "original")
            .put("fahrenheit", setup.optBoolean("fahrenheit"))
            .put("sections", JSONArray(read.filter { it.optString("kind") != "book" }))
        if (books.isNotEmpty()) content.put("book", JSONObject()
            .put("title", books.joinToString(" · ") { it.optString("title") })
            .put("pages", JSONArray(books.flatMap { b -> b.getJSONArray("pages").let { p -> (0 until p.length()).map(p::get) } })))
        val (out, pdf) = Layout.paper(content, File(resources, "layout"), ask)
        val dir = File(root, "papers").apply { mkdirs() }
        dir.listFiles()?.filter { it.name != "sample.pdf" }?.forEach { it.delete() }
        val file = File(dir, "$name.pdf").apply { writeBytes(pdf) }
        log("paper $name: ${read.size} sources, ${out.optInt("sides")} sides, ${pdf.size} bytes")
        return JSONObject().put("day", day).put("pdfFile", file.path).put("sides", out.optInt("sides"))
            .put("sources", JSONArray(read.map { s ->
                JSONObject().put("id", s.optString("id")).put("name", s.optString("name")).put("ok", s.optBoolean("ok"))
                    .apply { if (s.has("error")) put("error", s.optString("error")) } })) to pdf
    }
}
