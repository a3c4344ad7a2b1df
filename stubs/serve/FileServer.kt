/*
 * Stand-in for the outside web services the core reads (feeds, the Hacker News API, the weather
 * forecast): a small HTTP server on 127.0.0.1 that serves the files of one folder, ignoring any
 * query string. A missing file answers 404. The forecast (`meteo/forecast`) is worked out from its
 * query instead: three days from today in the machine's zone, for the asked latitude and longitude,
 * with temperatures from a plain seasonal rule on latitude and day of year, in the asked unit.
 */
package stubs.serve

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object FileServer {
    /** Serves [folder] on [port] (0: a free one); returns the base address, without a trailing slash. */
    fun start(folder: File, port: Int = 0): String {
        val base = folder.canonicalFile
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { x ->
            val file = File(base, x.requestURI.path.trimStart('/')).canonicalFile
            val ok = file.isFile && file.path.startsWith(base.path + File.separator)
            reply(x, if (ok) 200 else 404, if (ok) file.readBytes() else "Not found".toByteArray(), when (file.extension) {
                "json" -> "application/json"; "rss", "xml" -> "application/rss+xml"; "atom" -> "application/atom+xml"
                else -> "text/plain"
            })
        }
        server.createContext("/meteo/forecast") { x ->
            val query = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            reply(x, 200, forecast(query).toString().toByteArray(), "application/json")
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun reply(x: HttpExchange, code: Int, body: ByteArray, type: String) {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    /** Three days' highs, lows and sky codes for the query's place, today on. */
    private fun forecast(query: Map<String, String>): JSONObject {
        val lat = query["latitude"]?.toDoubleOrNull() ?: 0.0
        val lon = query["longitude"]?.toDoubleOrNull() ?: 0.0
        val fahrenheit = query["temperature_unit"] == "fahrenheit"
        val unit = { c: Double -> ((if (fahrenheit) c * 9 / 5 + 32 else c) * 10).roundToInt() / 10.0 }
        val time = JSONArray(); val max = JSONArray(); val min = JSONArray(); val code = JSONArray()
        val today = LocalDate.now(ZoneId.systemDefault())
        for (n in 0L..2L) {
            val date = today.plusDays(n)
            // The year's mean falls away from the equator; summer peaks in mid-July north, mid-January south.
            val season = cos(2 * Math.PI * (date.dayOfYear - if (lat >= 0) 196 else 14) / 365.0)
            val swing = 2 * sin(lat * 7 + lon * 3 + date.toEpochDay())
            val mean = 28 - 0.35 * abs(lat) + 0.15 * abs(lat) * season + swing
            time.put(date.toString()); max.put(unit(mean + 4)); min.put(unit(mean - 4))
            code.put(SKIES[Math.floorMod((lat * 10).roundToInt() * 31 + (lon * 10).roundToInt() * 17 + date.toEpochDay().toInt(), SKIES.size)])
        }
        val sign = if (fahrenheit) "°F" else "°C"
        return JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", ZoneId.systemDefault().id)
            .put("daily_units", JSONObject().put("time", "iso8601").put("temperature_2m_max", sign)
                .put("temperature_2m_min", sign).put("weathercode", "wmo code"))
            .put("daily", JSONObject().put("time", time).put("temperature_2m_max", max)
                .put("temperature_2m_min", min).put("weathercode", code))
    }

    /** WMO weather codes the forecast picks from: clear to thunderstorms. */
    private val SKIES = intArrayOf(0, 1, 2, 3, 45, 61, 80, 95)
}
