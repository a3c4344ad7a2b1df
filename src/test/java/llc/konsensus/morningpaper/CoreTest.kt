/*
 * Exercises the engine's setup, debug read and paper methods through the ReaderSetup helpers and
 * the shared call helper, the way the app's screens reach them. Setup is written with first or
 * save and read back with setup.get. Feeds come from a local FileServer serving the stub site
 * directory, so reads and the printed paper depend on that served content. Each asynchronous
 * answer is awaited with until before it is checked.
 */
package llc.konsensus.morningpaper

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.serve.FileServer

/** The core engine's methods, called as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setupFirstRefusesABlankNameAndStoresAGoodOne() {
        var error: String? = null
        var answered = false
        // A name of only spaces must be refused with a message that is not blank.
        ReaderSetup.first(app, "  ", "Harbour", null, "07:00", false) { error = it; answered = true }
        until { answered }
        assertTrue(error!!.isNotBlank())

        answered = false
        // With a good name the callback gets null, and setup.get must then return what first
        // stored.
        ReaderSetup.first(app, "Robin", "Harbour", 60.17 to 24.94, "06:30", true) { error = it; answered = true }
        until { answered }
        assertEquals(null, error)
        val (ok, json) = call("setup.get", JSONObject())
        assertTrue(ok)
        val setup = json.getJSONObject("result").getJSONObject("setup")
        assertEquals("Robin", setup.getJSONObject("reader").getString("name"))
        assertEquals("06:30", setup.getJSONObject("schedule").getString("time"))
        val kinds = setup.getJSONArray("sources").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("kind") } }
        // first is expected to create exactly two sources, weather followed by calendar, in that
        // order.
        assertEquals(listOf("weather", "calendar"), kinds)
        assertFalse(json.getJSONObject("result").getJSONArray("looks").getJSONObject(1).getBoolean("allowed"))
    }

    @Test
    fun setupPutRefusesAnUnknownKindOfSource() {
        val setup = JSONObject().put("reader", JSONObject().put("name", "Robin"))
        // telegraph is not a known kind, so save must refuse the whole setup and its message must
        // name that kind.
        ReaderSetup.add(setup, "telegraph", "Wires")
        var error: String? = null
        var answered = false
        ReaderSetup.save(app, setup) { error = it; answered = true }
        until { answered }
        assertTrue(error!!, error!!.contains("telegraph"))
    }

    @Test
    fun debugReadReadsAFeedAndNamesAFailedOne() {
        // FileServer.start returns the base URL under which the stub site's files are served.
        val base = FileServer.start(File("stubs/serve/site"))
        // Builds an rss source whose feeds value is one URL under the served site, and returns
        // only the result object of debug.read.
        fun read(feed: String) = call("debug.read", JSONObject().put("source", JSONObject().put("id", "feed")
            .put("kind", "rss").put("name", "Courier").put("values", JSONObject().put("feeds", "$base/feeds/$feed"))))
            .second.getJSONObject("result")
        val good = read("harbour.rss")
        assertTrue(good.toString(), good.getBoolean("ok"))
        assertEquals("Ferry timetable changes for the summer", good.getJSONArray("items").getJSONObject(0).getString("title"))
        val missing = read("missing.rss")
        // A feed the server lacks comes back as a 404; the read reports ok false with the status
        // in its error rather than failing the call.
        assertFalse(missing.getBoolean("ok"))
        assertTrue(missing.getString("error"), missing.getString("error").contains("404"))
    }

    @Test
    fun paperTodayLaysTheStoredSourcesOutIntoAPdf() {
        val base = FileServer.start(File("stubs/serve/site"))
        val setup = JSONObject().put("reader", JSONObject().put("name", "Robin"))
        ReaderSetup.add(setup, "rss", "Courier", JSONObject().put("feeds", "$base/feeds/harbour.rss"))
        var answered = false
        ReaderSetup.save(app, setup) { assertEquals(null, it); answered = true }
        until { answered }
        val (ok, json) = call("paper.today", JSONObject())
        assertTrue(json.toString(), ok)
        val result = json.getJSONObject("result")
        // The result gives the number of sides and a path to the PDF file on disk.
        assertTrue(result.getInt("sides") >= 1)
        // The PDF text must hold the reader's name and the feed's first headline, which shows
        // paper.today laid out the setup just saved.
        val text = Loader.loadPDF(File(result.getString("pdfFile"))).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("Robin") && text.contains("Ferry timetable changes"))
    }
}
