package llc.konsensus.morningpaper

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.nsd.ShadowNsdManager
import stubs.printer.IppPrinter
import stubs.printer.PwgPages

/** Finding, locking and printing on a network printer, as the app does it. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var jobs: File
    private lateinit var uri: String

    /**
     * IppPrinter.start returns the printer's URI, which tests that skip discovery lock directly.
     */
    @Before fun start() { jobs = tmp.newFolder("jobs"); uri = IppPrinter.start(port, jobs) }
    @After fun stop() = IppPrinter.stop()

    /** A paper of two sides with a headline each. */
    private fun paper(): File = File(tmp.root, "paper.pdf").also { file ->
        PDDocument().use { doc ->
            for (side in 1..2) {
                // Letter is 8.5 by 11 inches, which at 300 dpi is 2550 by 3300 pixels, the size
                // checked for each printed side.
                val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 48f)
                    it.newLineAtOffset(72f, 680f); it.showText("Harbour news $side"); it.endText()
                }
            }
            doc.save(file)
        }
    }

    @Test
    fun lockFindsThePrinterAndKeepsIt() {
        // Office is announced as plain IPP with an rp record; Vault is announced only as IPPS.
        ShadowNsdManager.announce("Office", "_ipp._tcp", port, mapOf("rp" to "ipp/print"))
        ShadowNsdManager.announce("Vault", "_ipps._tcp", port)
        var found = emptyList<PrinterFinder.Found>()
        val finder = PrinterFinder(app) { found = it }.apply { start() }
        until { found.size == 2 }
        finder.stop()
        // The finder lists both printers but gives no URI for the IPPS one, so only Office can be
        // locked.
        assertEquals(null, found.single { it.name == "Vault" }.uri)
        val (ok, json) = call("printer.lock", JSONObject().put("uri", found.single { it.name == "Office" }.uri))
        assertTrue(json.toString(), ok)
        assertEquals(IppPrinter.NAME, json.getJSONObject("result").getString("name"))
        assertTrue(json.getJSONObject("result").getString("words").contains("300 dpi"))
        assertEquals(IppPrinter.NAME, call("printer.locked", JSONObject()).second.getJSONObject("result").getString("name"))
    }

    @Test
    fun printSendsEachSideAsPwgRaster() {
        assertTrue(call("printer.lock", JSONObject().put("uri", uri)).first)
        val (ok, json) = call("printer.print", JSONObject().put("file", paper().path).put("title", "Morning Paper today"))
        assertTrue(json.toString(), ok)
        val line = json.getJSONObject("result").getString("line")
        assertTrue(line, line.contains("2 sides") && line.contains(IppPrinter.NAME))
        // The job is a single .pwg file holding both sides.
        val pages = PwgPages.read(jobs.listFiles { f -> f.name.endsWith(".pwg") }!!.single().readBytes())
        assertEquals(listOf(2550 to 3300, 2550 to 3300), pages.map { it.width to it.height })
        // The headline's ink, about an inch and a half from the top, and none at the foot.
        val ink = { y0: Int -> (y0 until y0 + 300).sumOf { y -> (0 until 2550).count { x -> pages[1].raster.getSample(x, y, 0) < 128 } } }
        // The baseline at 680 points on a 792-point page is 112 points, about 467 pixels, from the
        // top, inside rows 300 to 600.
        assertTrue(ink(300) > 1000)
        // Rows 2900 to 3200, near the foot, must hold no ink at all.
        assertEquals(0, ink(2900))
    }

    @Test
    fun theStandInRelaysAReplyThatTheHostEndsByClosing() {
        val host = ServerSocket(0)
        // The fake host reads five bytes, writes ready, then closes the connection, so the reply
        // ends with that close.
        Thread { host.accept().use { it.getInputStream().read(ByteArray(5)); it.getOutputStream().write("ready".toByteArray()) } }.start()
        System.setProperty("morningpaper.standin.host", "127.0.0.1")
        try {
            StandInPrinter.start(app, host.localPort)
            // The test reaches StandInPrinter on port 8631, with a ten-second read timeout so a
            // stuck relay fails instead of hanging.
            Socket("127.0.0.1", 8631).use {
                it.soTimeout = 10_000
                it.getOutputStream().write("hello".toByteArray())
                // readBytes reads to the end of the stream, so it returns only once the host's
                // close has been passed on.
                assertEquals("ready", it.getInputStream().readBytes().decodeToString())
            }
        } finally { System.clearProperty("morningpaper.standin.host"); host.close(); ShadowNsdManager.reset() }
    }

    @Test
    fun printIsRefusedWhenThePrinterIsGone() {
        assertTrue(call("printer.lock", JSONObject().put("uri", uri)).first)
        IppPrinter.stop()
        val (ok, json) = call("printer.print", JSONObject().put("file", paper().path).put("title", "Morning Paper today"))
        assertFalse(ok)
        assertTrue(json.getString("error"), json.getString("error").contains("does not answer"))
    }
}
