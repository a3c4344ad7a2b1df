/*
 * Tests how MainActivity shows a stored paper, how its Export button prints it, and how the host
 * cuts a grey stripe from a PDF page for the printer. A two-page PDF is drawn with PDFBox; today()
 * marks the app onboarded and stores that PDF as today's paper before the activity starts, so the
 * screen has pages to render. Stripe and page requests go through the stub core's ask on a
 * separate thread after the engine has started, while until keeps running the main looper so the
 * answer can arrive.
 */
package llc.konsensus.morningpaper

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.core.HostAnswer
import stubs.core.Refused

/** Today's paper as page images, its export, and a stripe for the printer. */
@RunWith(RobolectricTestRunner::class)
class PdfPagesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Two 300 × 400 pages, each with a line of text and a black bar at rows 100 to 120. */
    private fun paper(): ByteArray = PDDocument().use { pdf ->
        for (n in 1..2) {
            // Each page is 300 by 400 points and is added to the document as soon as it is made.
            val page = PDPage(PDRectangle(300f, 400f)).also(pdf::addPage)
            PDPageContentStream(pdf, page).use {
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                it.newLineAtOffset(40f, 200f); it.showText("Page $n of the paper"); it.endText()
                // PDF coordinates run up from the foot, so a rectangle from y 280 to 300 on a
                // 400-point page spans rows 100 to 120 from the top; fill paints it in the default
                // black.
                it.addRect(50f, 280f, 200f, 20f); it.fill()
            }
        }
        // Saves into memory and returns the bytes, so every call yields a fresh copy.
        ByteArrayOutputStream().also(pdf::save).toByteArray()
    }

    private fun today(): MainActivity {
        PaperSettings.setOnboarded(app, true)
        // The written date is today's; day is stored with it and names the exported file, as the
        // export test shows.
        TodaysPaper.write(app, JSONObject().put("written", LocalDate.now().toString())
            .put("own", true).put("day", "Monday"), paper())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Collects every view of the given type in the tree under v, the root first, then each child's
     * subtree in order.
     */
    private fun <T : View> views(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun eachPageIsShownAsAnImage() {
        val images = views(today().window.decorView, ImageView::class.java)
            .filter { it.contentDescription?.startsWith("Side") == true }
        assertEquals(2, images.size)
        val bitmap = (images[0].drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The low byte of an ARGB pixel is its blue channel; more than 100 pixels with blue under
        // 100 means dark ink was drawn.
        assertTrue("ink on the page", pixels.count { it and 0xff < 100 } > 100)
        // -1 is opaque white (all bits set), and it must cover more than half of the pixels.
        assertTrue("white paper", pixels.count { it == -1 } > pixels.size / 2)
    }

    @Test
    fun exportPrintsThePaperThroughThePrintSystem() {
        val out = Files.createTempDirectory("printed").toFile()
        // stubs.out is where the printed export lands; it is cleared afterwards so other tests are
        // unaffected.
        System.setProperty("stubs.out", out.path)
        try {
            val main = today()
            views(main.window.decorView, Button::class.java).first { it.text == "Export" }.performClick()
            // The file name carries the stored day, Monday.
            val file = File(out, "Morning Paper Monday.pdf")
            assertEquals(2, Loader.loadPDF(file).use { it.numberOfPages })
        } finally { System.clearProperty("stubs.out") }
    }

    /** Starts the engine, then asks the host as the core does, off the main thread. */
    private fun ask(method: String, params: JSONObject): Result<HostAnswer> {
        started()
        val answer = CompletableFuture<Result<HostAnswer>>()
        // A new thread wraps the result or the exception in a Result, so a Refused failure reaches
        // the test instead of being lost on that thread.
        Thread { answer.complete(runCatching { stubs.core.Core.ask(method, params) }) }.start()
        until { answer.isDone }
        return answer.get()
    }

    /**
     * At 144 dpi a 300-point page is 300 / 72 × 144 = 600 pixels wide, so width 600 covers it all;
     * top 190 and rows 60 ask for pixel rows 190 to 249.
     */
    private fun stripe(file: File, page: Int) = ask("pages.stripe", JSONObject().put("file", file.path)
        .put("page", page).put("dpi", 144).put("top", 190).put("rows", 60).put("width", 600))

    @Test
    fun aStripeIsTheGreyOfItsRows() {
        val file = File(app.cacheDir, "stripe.pdf").apply { writeBytes(paper()) }
        val grey = stripe(file, 1).getOrThrow().blob!!
        // One grey byte per pixel: 600 wide times 60 rows.
        assertEquals(600 * 60, grey.size)
        // Page rows 100 to 120 are pixel rows 200 to 240 at 144 dpi: rows 10 to 50 of the stripe.
        assertEquals(0, grey[30 * 600 + 300].toInt() and 0xff)
        // Stripe row 2 is pixel row 192, above the bar, so it stays white at 255.
        assertEquals(255, grey[2 * 600 + 300].toInt() and 0xff)
        // The bar runs from 50 to 250 points, pixels 100 to 500, so column 20 stays white even in
        // the bar's rows.
        assertEquals(255, grey[30 * 600 + 20].toInt() and 0xff)
    }

    @Test
    fun thePageAStripeLeftOpenGivesWayToTheSizesAndToAPageThatIsNotThere() {
        val file = File(app.cacheDir, "stripe.pdf").apply { writeBytes(paper()) }
        // The first stripe leaves the page open; pages.info on the same file must still give two
        // sides, and a further stripe must still succeed.
        assertTrue(stripe(file, 1).isSuccess)
        assertEquals(2, ask("pages.info", JSONObject().put("file", file.path)).getOrThrow().result.getJSONArray("sides").length())
        assertTrue(stripe(file, 1).isSuccess)
        // A two-page file has no page 9, so the ask fails with Refused.
        assertTrue(stripe(file, 9).exceptionOrNull() is Refused)
        // After that refusal, page 0 is still expected to answer with a full 600 × 60 stripe.
        assertEquals(600 * 60, stripe(file, 0).getOrThrow().blob!!.size)
    }
}
