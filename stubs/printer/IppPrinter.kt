/*
 * Stand-in for a network printer: an IPP printer on 127.0.0.1 (IPP over HTTP, encoded with jipp)
 * that answers Get-Printer-Attributes and Print-Job. It takes PWG raster (sgray_8) at 150 or 300
 * dpi, keeps each job's document in a folder as job-N.pwg with a PNG of each page beside it, and
 * prints where it went.
 */
package stubs.printer

import com.hp.jipp.encoding.IppInputStream
import com.hp.jipp.encoding.IppPacket
import com.hp.jipp.encoding.Resolution
import com.hp.jipp.encoding.ResolutionUnit
import com.hp.jipp.encoding.Tag
import com.hp.jipp.model.JobState
import com.hp.jipp.model.Operation
import com.hp.jipp.model.PrinterState
import com.hp.jipp.model.Status
import com.hp.jipp.model.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

object IppPrinter {
    const val PORT = 18631
    const val NAME = "Morning Paper Printer"
    const val FORMAT = "image/pwg-raster"

    private var server: HttpServer? = null
    private val jobs = AtomicInteger(0)

    /** Starts the printer on 127.0.0.1:[port], keeping jobs in [dir]; answers its ipp:// address. */
    @Synchronized
    fun start(port: Int = PORT, dir: File, name: String = NAME): String {
        stop()
        dir.mkdirs()
        val uri = URI("ipp://127.0.0.1:$port/ipp/print")
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { x -> try { answer(x, uri, dir, name) } finally { x.close() } }
        http.start()
        server = http
        println("IppPrinter: “$name” at $uri keeps its jobs in $dir")
        return uri.toString()
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(x: HttpExchange, uri: URI, dir: File, name: String) {
        if (x.requestMethod != "POST") return x.sendResponseHeaders(405, -1)
        val input = IppInputStream(x.requestBody)
        val request = input.readPacket()
        // Only these two operations are answered. A conforming IPP printer must also take
        // Validate-Job, Cancel-Job, Get-Jobs and Get-Job-Attributes, and each of these gets
        // serverErrorOperationNotSupported here.
        val response = when (request.operation) {
            Operation.getPrinterAttributes -> attributes(request, uri, name)
            Operation.printJob -> print(request, input.readBytes(), uri, dir, name)
            else -> IppPacket.response(Status.serverErrorOperationNotSupported)
        }.apply { setRequestId(request.requestId) }.build()
        val body = ByteArrayOutputStream().also { response.write(it) }.toByteArray()
        x.responseHeaders.add("Content-Type", "application/ipp")
        // Each connection takes one job, and says so: a relay in between keeps no stale connection.
        x.responseHeaders.add("Connection", "close")
        x.sendResponseHeaders(200, body.size.toLong())
        x.responseBody.write(body)
    }

    /**
     * The same fixed set comes back whatever the request's requested-attributes names, where a
     * real printer returns only what was asked for. The state reported here is always idle.
     */
    private fun attributes(request: IppPacket, uri: URI, name: String): IppPacket.Builder =
        IppPacket.response(Status.successfulOk).putPrinterAttributes(
            Types.printerName.of(name),
            Types.printerInfo.of("$name, a stand-in that keeps each job as a file"),
            Types.printerMakeAndModel.of("Morning Paper stand-in printer"),
            Types.printerUriSupported.of(uri),
            Types.uriSecuritySupported.of("none"),
            Types.uriAuthenticationSupported.of("none"),
            Types.printerState.of(PrinterState.idle),
            Types.printerStateReasons.of("none"),
            Types.printerIsAcceptingJobs.of(true),
            Types.ippVersionsSupported.of("1.1", "2.0"),
            Types.operationsSupported.of(Operation.printJob, Operation.getPrinterAttributes),
            Types.documentFormatSupported.of(FORMAT),
            Types.documentFormatDefault.of(FORMAT),
            Types.pwgRasterDocumentTypeSupported.of("sgray_8"),
            Types.pwgRasterDocumentResolutionSupported.of(
                Resolution(150, 150, ResolutionUnit.dotsPerInch), Resolution(300, 300, ResolutionUnit.dotsPerInch)),
            Types.sidesSupported.of("one-sided"),
            Types.mediaDefault.of("na_letter_8.5x11in"),
        )

    /** Keeps the document and its pages' pictures; a document that is not PWG raster is refused. */
    private fun print(request: IppPacket, document: ByteArray, uri: URI, dir: File, name: String): IppPacket.Builder {
        val format = request.getString(Tag.operationAttributes, Types.documentFormat) ?: FORMAT
        val pages = try {
            if (format != FORMAT) null else PwgPages.read(document)
        } catch (e: Exception) {
            null
        } ?: return IppPacket.response(Status.clientErrorDocumentFormatNotSupported)
            .putOperationAttributes(Types.statusMessage.of("$name takes $FORMAT (sgray_8) only"))
        val id = jobs.incrementAndGet()
        val file = File(dir, "job-$id.pwg").apply { writeBytes(document) }
        pages.forEachIndexed { i, page -> ImageIO.write(page, "png", File(dir, "job-$id-page-${i + 1}.png")) }
        val title = request.getString(Tag.operationAttributes, Types.jobName) ?: "untitled"
        println("IppPrinter: job $id “$title”, ${pages.size} pages, kept in $file")
        // The job is already kept when Print-Job is answered, so it is reported completed at once,
        // with no pending or processing stage such as a real printer shows.
        return IppPacket.jobResponse(Status.successfulOk, id, URI("$uri/job/$id"), JobState.completed)
    }
}
