/*
 * Stand-in for android.graphics.pdf.PdfDocument: a Robolectric shadow whose pages are bitmaps
 * at the page size, written out as a PDF of page images with Apache PDFBox.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Each page's canvas draws on a white bitmap of the page's size in points. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val sheets = mutableMapOf<PdfDocument.Page, Bitmap>()
    private val finished = mutableListOf<Bitmap>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(sheets.isEmpty()) { "Previous page not finished!" }
        // Each page is a raster at one pixel per point, so it ends as an image in the PDF, not as
        // the vector content Android writes.
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, Canvas(bitmap)), from(PdfDocument.PageInfo::class.java, info))
        sheets[page] = bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        finished += sheets.remove(page) ?: throw IllegalStateException("invalid page")
    }

    /** One PDF page per finished page, its bitmap filling it. */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        // This goes ahead even with a page still started or after close, where Android throws
        // IllegalStateException.
        PDDocument().use { pdf ->
            for (bitmap in finished) {
                val w = bitmap.width
                val h = bitmap.height
                val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, w, h, pixels, 0, w)
                val page = PDPage(PDRectangle(w.toFloat(), h.toFloat()))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use {
                    it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, w.toFloat(), h.toFloat())
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun close() {
        sheets.clear(); finished.clear()
    }
}
