/*
 * Drives one Press.Sheet through its whole life: loading HTML whose stylesheet comes from the
 * layout folder through the morningpaper-layout scheme, evaluating script in the loaded page,
 * printing it to PDF and closing it. The steps share the one sheet and run in this order, and each
 * callback is awaited with until before the next step starts.
 */
package llc.konsensus.morningpaper

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A press sheet in the web view: its page through serve, a script's value, the printed PDF. */
@RunWith(RobolectricTestRunner::class)
class PressTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aSheetLoadsItsServedPageAnswersAScriptAndPrintsThePage() {
        val layout = tmp.newFolder("layout")
        // An unusual colour, so the computed style proves that the served stylesheet was applied.
        File(layout, "paper.css").writeText("h1{color:rgb(1, 2, 3)}")
        val sheet = Press.Sheet(RuntimeEnvironment.getApplication(),
            "<html><head><link rel=\"stylesheet\" href=\"morningpaper-layout:/paper.css\"></head>" +
            "<body><h1>Harbour news</h1></body></html>", layout, null, 400, 600, 1)
        // The sentinel is "not yet" because null is the answer for a load without error.
        var loaded: String? = "not yet"
        sheet.load { loaded = it }
        until { loaded != "not yet" }
        assertEquals(null, loaded)

        var value: String? = null
        sheet.run("var h = document.querySelector('h1');", "getComputedStyle(h).color") { v, e -> value = v ?: "refused: $e" }
        until { value != null }
        assertEquals("rgb(1, 2, 3)", value)
        var nothing: String? = null
        // A script whose value is undefined comes back as the string "null".
        sheet.run("", "undefined") { v, e -> nothing = v ?: "refused: $e" }
        until { nothing != null }
        assertEquals("null", nothing)

        var pdf: ByteArray? = null
        var pages = 0
        var error: String? = null
        // 288 × 432 points is 4 by 6 inches; null bytes are replaced with an empty array so the
        // wait still ends and the error can be checked.
        sheet.pdf(1, 288.0, 432.0, "Harbour") { bytes, n, e -> pdf = bytes ?: ByteArray(0); pages = n; error = e }
        until { pdf != null }
        sheet.close()
        assertEquals(null, error)
        assertEquals(1, pages)
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("Harbour news"))
    }
}
