/*
 * Serves three host requests from the core: the page sizes, a greyscale stripe of one page, and
 * release, all through the platform PdfRenderer. The renderer, its descriptor, the last opened
 * page and the stripe bitmap are cached across calls, keyed by file path and page number. A run of
 * stripes down one page therefore reuses them, and a new page closes the old one first. Any
 * exception drops all cached state and goes back as a refusal.
 */
package llc.konsensus.morningpaper

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the core's pages with the platform's own PDF renderer: page sizes, greyscale
 * stripes of a page, and a call to release everything.
 *
 * The document stays open between calls; a different file closes the previous one.
 */
class Pages {
    private var open: Pair<String, PdfRenderer>? = null
    private var page: Pair<Int, PdfRenderer.Page>? = null
    private var fd: ParcelFileDescriptor? = null
    /** Reused between stripes while it is as wide and at least as tall as asked. */
    private var stripe: Bitmap? = null

    /**
     * Every branch ends in one answer or one refusal under the same tag.
     */
    fun asked(tag: Long, method: String, p: JSONObject) {
        try {
            when (method) {
                "pages.info" -> {
                    val file = p.getString("file")
                    val renderer = renderer(file)
                    val sides = JSONArray()
                    // The renderer allows only one open page at a time, so a page that stripes
                    // left open is closed first, and each page is closed in the finally block.
                    page?.second?.close(); page = null
                    for (index in 0 until renderer.pageCount) {
                        val page = renderer.openPage(index)
                        try {
                            sides.put(JSONObject()
                                .put("width", page.width).put("height", page.height))
                        } finally { page.close() }
                    }
                    CoreBridge.answer(tag, JSONObject().put("sides", sides))
                }
                "pages.stripe" -> CoreBridge.answer(tag, JSONObject(),
                    stripe(
                        p.getString("file"), p.getInt("page"), p.getInt("dpi"),
                        p.getInt("top"), p.getInt("rows"), p.getInt("width"),
                    ))
                // Releases the open document, page and stripe buffer.
                "pages.done" -> { close(); CoreBridge.answer(tag, JSONObject()) }
                else -> CoreBridge.refuse(tag, "The host has no $method.")
            }
        } catch (e: Exception) {
            // After any failure the cache is dropped, so the next request starts with a fresh open
            // of the file.
            close()
            CoreBridge.refuse(tag, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun renderer(file: String): PdfRenderer {
        // The same path returns the cached renderer; for any other path everything, including the
        // cached page and stripe, is released first.
        open?.let { if (it.first == file) return it.second }
        close()
        val descriptor = ParcelFileDescriptor.open(File(file), ParcelFileDescriptor.MODE_READ_ONLY)
        // Kept before the renderer opens, so close() releases it when the file is no PDF.
        fd = descriptor
        val renderer = PdfRenderer(descriptor)
        open = file to renderer
        return renderer
    }

    private fun stripe(file: String, number: Int, dpi: Int, top: Int, rows: Int, width: Int)
            : ByteArray {
        val document = renderer(file)
        // Reuses the cached page when the number matches; otherwise the previous page is closed
        // and forgotten before the new one opens.
        val page = page?.takeIf { it.first == number }?.second ?: run {
            page?.second?.close(); page = null
            document.openPage(number).also { page = number to it }
        }
        // A cached bitmap taller than rows still serves, since only its first rows rows are read;
        // a change of width always reallocates.
        val bitmap = stripe?.takeIf { it.width == width && it.height >= rows }
            ?: Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888).also {
                stripe?.recycle(); stripe = it
            }
        // Rendering draws over whatever is already there, so the bitmap is first cleared to opaque
        // white.
        bitmap.eraseColor(0xFFFFFFFF.toInt())
        // PDF units are 1/72 inch: at 144 dpi the scale is 2, so a page 612 units wide becomes
        // 1224 pixels wide.
        val scale = dpi / 72f
        page.render(bitmap, null, Matrix().apply {
            setScale(scale, scale)
            // Shifts the page up by top pixels so that page row top lands on bitmap row 0; for
            // example, top 400 with rows 100 covers page rows 400 to 499.
            postTranslate(0f, -top.toFloat())
        }, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        ProofHooks.on?.mark("stripe")
        // Luminance, one byte per pixel, in fixed point (weights out of 256).
        val grey = ByteArray(width * rows)
        val row = IntArray(width)
        for (y in 0 until rows) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val pixel = row[x]
                // The weights 54, 183 and 19 sum to 256, so white gives 65280 shr 8 = 255 and pure
                // red gives 13770 shr 8 = 53.
                val luminance = (((pixel shr 16) and 0xff) * 54 +
                        ((pixel shr 8) and 0xff) * 183 + (pixel and 0xff) * 19) shr 8
                // Pixel (x, y) sits at index y * width + x; values above 127 wrap to negative
                // bytes but keep their 0–255 bit pattern.
                grey[y * width + x] = luminance.toByte()
            }
        }
        return grey
    }

    /**
     * Closes the page before the renderer and the renderer before the descriptor; nulling each
     * field makes a second call do nothing.
     */
    private fun close() {
        page?.second?.close(); page = null
        open?.second?.close(); open = null
        fd?.close(); fd = null
        stripe?.recycle(); stripe = null
    }
}
