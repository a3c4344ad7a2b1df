/*
 * Part of the stand-in for the PaperBridge native library (the core engine): reading the sources
 * of a setup (feeds, Hacker News, a book, the weather, calendars) into sections of items.
 * Settings: stubs.hn (Hacker News API base), stubs.forecast (forecast service base).
 */
package stubs.core

import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

object Sources {
    val kinds = setOf("rss", "hackernews", "book", "weather", "calendar")

    /** Characters in one page of a book, and items taken from one feed. */
    private const val PAGE = 1500
    private const val ITEMS = 6

    /** One source read into {id,name,kind,ok,error?,items}, plus {book} for a book. */
    fun read(source: JSONObject, setup: JSONObject, day: String, keep: Boolean, ask: Ask): JSONObject {
        val kind = source.optString("kind")
        val out = JSONObject().put("id", source.optString("id")).put("name", source.optString("name")).put("kind", kind)
        val items = JSONArray()
        val values = source.optJSONObject("values") ?: JSONObject()
        try {
            when (kind) {
                "rss" -> feeds(values).forEach { url -> rss(get(url, ask)).forEach { items.put(it) } }
                "hackernews" -> hackerNews(ask, items)
                "book" -> out.put("book", book(source, values, day, keep))
                "weather" -> weather(values, setup.optBoolean("fahrenheit"), day, ask, items)
                "calendar" -> calendar(day, ask, items)
                else -> throw Refused("This paper doesn't know sources of kind “$kind”.")
            }
            out.put("ok", true)
        } catch (e: Exception) {
            out.put("ok", false).put("error", when (e) {
                is Refused -> e.message
                is UnknownHostException -> "can't find ${e.message}"
                is java.net.ConnectException -> "can't connect (${e.message})"
                is java.net.SocketTimeoutException -> "no answer in time"
                is org.xml.sax.SAXException -> "not a feed this paper can read (${e.message})"
                else -> e.message ?: e.javaClass.simpleName
            })
        }
        return out.put("items", items)
    }

    /** values.feeds: one address, several separated by spaces or commas, or an array of them. */
    fun feeds(values: JSONObject): List<String> = values.optJSONArray("feeds")?.let { a -> (0 until a.length()).map { a.optString(it) } }
        ?: values.optString("feeds").split(Regex("[\\s,]+")).filter { it.isNotBlank() }

    /** Fetches a url as the core does: a plain-http host only if the app permits it; redirects followed by hand. */
    fun fetch(address: String, ask: Ask): Pair<Int, ByteArray> {
        var url = try { URL(address) } catch (e: Exception) { throw Refused("“$address” is not a web address.") }
        repeat(5) {
            if (url.protocol !in setOf("http", "https")) throw Refused("“$url” is not a web address.")
            if (url.protocol == "http" && !ask("network.cleartext", JSONObject().put("host", url.host)).result.optBoolean("permitted"))
                throw Refused("plain http to ${url.host} is not permitted")
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 15000
            c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", "MorningPaper")
            val code = c.responseCode
            val moved = c.getHeaderField("Location")
            if (code in 300..399 && moved != null) { url = URL(url, moved); return@repeat }
            val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            return code to body
        }
        throw Refused("too many redirects at $address")
    }

    private fun get(url: String, ask: Ask): ByteArray {
        val (code, body) = fetch(url, ask)
        if (code != 200) throw Refused("HTTP $code from ${URL(url).host}")
        return body
    }

    private fun item(title: String, text: String, meta: String = "") = JSONObject().put("title", title).put("text", text)
        .apply { if (meta.isNotEmpty()) put("meta", meta) }

    /** An RSS 2.0 (or RDF) or Atom feed's first items. */
    private fun rss(bytes: ByteArray): List<JSONObject> {
        val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true; isExpandEntityReferences = false }
        runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        val doc = f.newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement
        val entry = when (doc.localName) {
            "rss", "RDF" -> "item"
            "feed" -> "entry"
            else -> throw Refused("not an RSS or Atom feed")
        }
        val list = doc.getElementsByTagNameNS("*", entry)
        return (0 until minOf(ITEMS, list.length)).map { list.item(it) as Element }.map { e ->
            fun child(vararg names: String) = names.firstNotNullOfOrNull { n ->
                e.getElementsByTagNameNS("*", n).item(0)?.textContent?.takeIf { it.isNotBlank() } } ?: ""
            item(plain(child("title")), plain(child("description", "summary", "content", "encoded")),
                child("pubDate", "updated", "published", "date").trim())
        }
    }

    /** Text without its HTML tags and the commonest entities. */
    private fun plain(html: String) = html.replace(Regex("<[^>]*>"), " ")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()

    private fun hackerNews(ask: Ask, items: JSONArray) {
        val base = System.getProperty("stubs.hn", "https://hacker-news.firebaseio.com/v0").trimEnd('/')
        val ids = JSONArray(String(get("$base/topstories.json", ask)))
        for (i in 0 until minOf(ITEMS, ids.length())) {
            val s = JSONObject(String(get("$base/item/${ids.get(i)}.json", ask)))
            val site = s.optString("url").takeIf { it.isNotEmpty() }?.let { runCatching { URL(it).host.removePrefix("www.") }.getOrNull() }
            items.put(item(s.optString("title"), site ?: plain(s.optString("text")),
                "${s.optInt("score")} points by ${s.optString("by")} · ${s.optInt("descendants")} comments"))
        }
    }

    /** The next pages of a book after the last day's; the place is kept under root per source. */
    private fun book(source: JSONObject, values: JSONObject, day: String, keep: Boolean): JSONObject {
        val path = values.optString("file")
        val file = File(path).let { if (it.isAbsolute) it else File(Core.resources, path) }
        if (!file.isFile) throw Refused("the book ${file.name} is missing")
        var text = file.readText().replace("\r\n", "\n")
        if (file.extension.lowercase() in setOf("html", "htm", "xhtml")) text = plain(text)
        if (text.isBlank()) throw Refused("the book ${file.name} is empty")
        val kept = File(Core.root, "books.json")
        val marks = if (kept.exists()) JSONObject(kept.readText()) else JSONObject()
        val key = source.optString("id") + " " + file.path
        val mark = marks.optJSONObject(key)
        var at = when {
            mark == null -> 0
            mark.optString("day") == day -> mark.optInt("from")
            else -> mark.optInt("to")
        }
        if (at >= text.length) at = 0 // finished: it starts again
        val from = at
        val pages = JSONArray()
        repeat(values.optInt("pages", 2).coerceIn(1, 50)) {
            if (at >= text.length) return@repeat
            var end = minOf(text.length, at + PAGE)
            if (end < text.length) end = maxOf(text.lastIndexOf("\n\n", end), text.lastIndexOf(' ', end)).takeIf { it > at + PAGE / 2 } ?: end
            pages.put(text.substring(at, end).trim())
            at = end
        }
        if (keep) kept.writeText(marks.put(key, JSONObject().put("day", day).put("from", from).put("to", at)).toString())
        return JSONObject().put("title", source.optString("name").ifEmpty { file.nameWithoutExtension }).put("pages", pages)
    }

    private fun weather(values: JSONObject, fahrenheit: Boolean, day: String, ask: Ask, items: JSONArray) {
        val base = System.getProperty("stubs.forecast", "https://api.open-meteo.com/v1").trimEnd('/')
        val lat = values.optDouble("latitude")
        val lon = values.optDouble("longitude")
        if (lat.isNaN() || lon.isNaN()) throw Refused("the weather has no place")
        val unit = if (fahrenheit) "fahrenheit" else "celsius"
        val json = JSONObject(String(get("$base/forecast?latitude=$lat&longitude=$lon" +
            "&daily=temperature_2m_max,temperature_2m_min,weathercode&temperature_unit=$unit&timezone=auto", ask)))
        val daily = json.getJSONObject("daily")
        val days = daily.getJSONArray("time")
        val sign = json.optJSONObject("daily_units")?.optString("temperature_2m_max") ?: if (fahrenheit) "°F" else "°C"
        val first = (0 until days.length()).firstOrNull { days.getString(it) == day } ?: 0
        val today = LocalDate.parse(day)
        for (i in first until minOf(first + 2, days.length())) {
            val date = LocalDate.parse(days.getString(i))
            val title = when (date) {
                today -> "Today"
                today.plusDays(1) -> "Tomorrow"
                else -> date.format(DateTimeFormatter.ofPattern("EEEE d MMMM"))
            }
            items.put(item(title, "${sky(daily.getJSONArray("weathercode").getInt(i))}, high " +
                "${Math.round(daily.getJSONArray("temperature_2m_max").getDouble(i))}$sign, low " +
                "${Math.round(daily.getJSONArray("temperature_2m_min").getDouble(i))}$sign", values.optString("city")))
        }
    }

    /** The words for a WMO weather code. */
    private fun sky(code: Int) = when (code) {
        0 -> "Clear"; 1 -> "Mostly clear"; 2 -> "Partly cloudy"; 3 -> "Overcast"; 45, 48 -> "Fog"
        in 51..57 -> "Drizzle"; in 61..67 -> "Rain"; in 71..77 -> "Snow"; in 80..82 -> "Showers"
        85, 86 -> "Snow showers"; in 95..99 -> "Thunderstorms"; else -> "Weather code $code"
    }

    /** Today's and tomorrow's events from the calendars the app lists. */
    private fun calendar(day: String, ask: Ask, items: JSONArray) {
        val list = ask("calendar.list", JSONObject()).result.optJSONArray("calendars") ?: JSONArray()
        if (list.length() == 0) return
        val ids = JSONArray((0 until list.length()).map { list.getJSONObject(it).optString("id") })
        val zone = ZoneId.systemDefault()
        val today = LocalDate.parse(day)
        val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
        val events = ask("calendar.events", JSONObject().put("calendars", ids).put("from", from).put("to", to))
            .result.optJSONArray("events") ?: JSONArray()
        val clock = DateTimeFormatter.ofPattern("HH:mm")
        // The window meets all-day events by their UTC days, so a day before or after may come too: keep today's and tomorrow's.
        (0 until events.length()).map { events.getJSONObject(it) }.filter { !it.optBoolean("allDay") || it.optLong("end") > from && it.optLong("start") < to }
            .sortedBy { it.optLong("start") }.forEach { e ->
            val start = Instant.ofEpochMilli(e.optLong("start")).atZone(zone)
            val end = Instant.ofEpochMilli(e.optLong("end")).atZone(zone)
            val whenText = (if (start.toLocalDate() <= today) "Today" else "Tomorrow") +
                if (e.optBoolean("allDay")) ", all day" else " ${start.format(clock)}–${end.format(clock)}"
            val place = e.optString("location").takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
            val answer = e.optString("myAnswer").takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
            items.put(item(e.optString("title") + if (e.optBoolean("cancelled")) " (cancelled)" else "",
                whenText + place + answer, e.optString("calendar")))
        }
    }
}
