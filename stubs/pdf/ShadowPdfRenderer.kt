/*
 * Stand-in for android.graphics.pdf.PdfRenderer and its Page: Robolectric shadows that open,
 * measure and draw pages with Apache PDFBox.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.nio.channels.Channels
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** The document behind a descriptor, with at most one page open, as the platform allows. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    lateinit var document: PDDocument
    lateinit var drawer: PDFRenderer
    private var input: ParcelFileDescriptor? = null
    internal var open: PdfRenderer.Page? = null
    @RealObject private lateinit var real: PdfRenderer

    /** Reads the whole file from offset 0, whatever the descriptor's offset was. */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val channel = FileInputStream(input.fileDescriptor).channel.position(0)
        document = Loader.loadPDF(Channels.newInputStream(channel).readBytes())
        drawer = PDFRenderer(document)
        this.input = input
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(open == null) { "Current page not closed" }
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        val page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real),
            from(Int::class.javaPrimitiveType, index))
        open = page
        return page
    }

    /** Closes the document and the descriptor it was given, as the platform does. */
    @Implementation
    protected fun close() {
        open = null
        document.close()
        input?.close(); input = null
    }
}

/** One page: its size in points, and drawing it into a bitmap. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var closed = false

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    /** Width and height of the crop box, turned with the page. */
    private fun size(): Pair<Float, Float> {
        val page = owner.document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }

    @Implementation protected fun getIndex(): Int = index
    @Implementation protected fun getWidth(): Int = size().first.toInt()
    @Implementation protected fun getHeight(): Int = size().second.toInt()

    /**
     * Draws the page over what the bitmap holds: scaled to fill it with no matrix, else through
     * the matrix from points to pixels.
     */
    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, matrix: Matrix?, mode: Int) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // PDFBox clears the page's area first, so it draws on a clear layer laid over the bitmap.
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.background = java.awt.Color(0, 0, 0, 0)
        if (clip != null) g.clipRect(clip.left, clip.top, clip.width(), clip.height())
        g.transform(if (matrix == null) {
            val (pw, ph) = size()
            AffineTransform.getScaleInstance(w / pw.toDouble(), h / ph.toDouble())
        } else {
            val v = FloatArray(9).also(matrix::getValues)
            AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5])
        })
        owner.drawer.renderPageToGraphics(index, g, 1f, 1f,
            if (mode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT
            else RenderDestination.VIEW)
        g.dispose()
        image.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        image.getRGB(0, 0, w, h, pixels, 0, w)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /** A second close throws, as the platform's does. */
    @Implementation
    protected fun close() {
        check(!closed) { "Already closed" }
        closed = true
        owner.open = null
    }
}
