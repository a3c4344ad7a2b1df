/*
 * Stand-in for the print system behind android.print.PrintManager: a Robolectric shadow that
 * drives the adapter as the print spooler would and keeps the PDF it writes.
 */
package stubs.pdf

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PressCallbacks
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Prints each job to `<stubs.out>/<job name>.pdf` (default target/start). */
@Implements(PrintManager::class)
class ShadowPrintManager {

    /** Start, layout, write all pages, finish; the caller gets no PrintJob. */
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, given: PrintAttributes?): PrintJob? {
        val file = File(System.getProperty("stubs.out", "target/start"), name.replace('/', '-') + ".pdf")
        file.parentFile.mkdirs()
        val attributes = PrintAttributes.Builder()
            .setMediaSize(given?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4)
            .setResolution(given?.resolution ?: PrintAttributes.Resolution("600", "600 dpi", 600, 600))
            .setMinMargins(given?.minMargins ?: PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(given?.colorMode?.takeIf { it != 0 } ?: PrintAttributes.COLOR_MODE_COLOR)
            .build()
        var target: ParcelFileDescriptor? = null
        val done = object : PressCallbacks.Done {
            override fun laidOut(info: PrintDocumentInfo) {
                val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or
                    ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                target = fd
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(),
                    PressCallbacks.write(this))
            }
            override fun written(pages: Array<out PageRange>) {
                target?.close()
                adapter.onFinish()
                val count = Loader.loadPDF(file).use { it.numberOfPages }
                println("printed: $file ($count pages)")
            }
            override fun failed(reason: CharSequence) {
                target?.close()
                adapter.onFinish()
                println("print failed: $name: $reason")
            }
        }
        // The platform opens the print dialog and lets the user choose the printer and settings.
        // Here no dialog appears: start and layout run straight away, with the given attributes or
        // the defaults above.
        adapter.onStart()
        adapter.onLayout(null, attributes, CancellationSignal(), PressCallbacks.layout(done),
            Bundle().apply { putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false) })
        // This gives null, where the platform's PrintManager hands back a PrintJob.
        return null
    }
}
