/*
 * Part of the stand-in for the PaperBridge native library (the core engine): its printer methods.
 * It speaks IPP over HTTP (ipp://, encoded with jipp) to the printer, keeps the locked printer in
 * root/printer-lock.json, and prints a PDF by having the host render its pages (pages.info,
 * pages.stripe, pages.done) and sending them as PWG raster (PWG 5102.4, 8-bit grey) in a Print-Job.
 */
package stubs.core

import com.hp.jipp.encoding.AttributeGroup
import com.hp.jipp.encoding.IppPacket
import com.hp.jipp.encoding.ResolutionUnit
import com.hp.jipp.encoding.Tag
import com.hp.jipp.model.Status
import com.hp.jipp.model.Types
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.util.Arrays
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object PrinterMethods {
    private const val FORMAT = "image/pwg-raster"
    private const val STRIPE = 512

    fun handle(root: File, method: String, params: JSONObject, ask: Ask): JSONObject {
        val lockFile = File(root, "printer-lock.json")
        return when (method) {
            "printer.ask" -> ask(params.optString("uri")).let { (uri, attrs) ->
                JSONObject().put("uri", uri.toString()).put("attributes", JSONObject().apply {
                    attrs.forEach { a -> put(a.name, JSONArray(a.strings())) } })
            }
            "printer.lock" -> {
                val (uri, attrs) = ask(params.optString("uri"))
                val name = name(uri, attrs)
                val dpi = resolutions(name, attrs)
                root.mkdirs()
                lockFile.writeText(JSONObject().put("uri", uri.toString()).put("name", name).toString())
                val state = attrs.getValue(Types.printerState)?.name ?: "in an unknown state"
                JSONObject().put("name", name).put("words", "The paper prints on $name from now on. " +
                    "It is $state and takes pages at ${dpi.joinToString(" or ")} dpi.")
            }
            "printer.locked" -> JSONObject().put("name",
                if (lockFile.exists()) JSONObject(lockFile.readText()).optString("name") else "")
            "printer.print" -> print(lockFile, params, ask)
            else -> throw Refused("The core has no method “$method”.")
        }
    }

    /** The printer's address checked, and its attributes as it answers them. */
    private fun ask(address: String): Pair<URI, AttributeGroup> {
        val uri = try { URI(address) } catch (e: Exception) { throw Refused("“$address” is not a printer's address.") }
        when (uri.scheme) {
            "ipps" -> throw Refused("${uri.host} is a secure printer: secure printers are not supported yet.")
            "ipp" -> if (uri.host == null) throw Refused("“$address” names no printer.")
            else -> throw Refused("“$address” is not a printer's address.")
        }
        val answer = send(uri, IppPacket.getPrinterAttributes(uri).build())
        return uri to (answer[Tag.printerAttributes] ?: throw Refused("The printer at ${where(uri)} told nothing about itself."))
    }

    private fun where(uri: URI) = "${uri.host}:${if (uri.port == -1) 631 else uri.port}"

    private fun name(uri: URI, attrs: AttributeGroup) =
        (attrs.getString(Types.printerName) ?: attrs.getString(Types.printerInfo))?.ifBlank { null } ?: "the printer at ${where(uri)}"

    /** The resolutions of PWG raster in 8-bit grey that the printer takes; one that takes none is refused. */
    private fun resolutions(name: String, attrs: AttributeGroup): List<Int> {
        if (FORMAT !in attrs.getValues(Types.documentFormatSupported) || "sgray_8" !in attrs.getValues(Types.pwgRasterDocumentTypeSupported))
            throw Refused("$name does not take PWG raster pages in grey, the only kind this paper prints.")
        return attrs.getValues(Types.pwgRasterDocumentResolutionSupported).filter { it.x == it.y && it.unit == ResolutionUnit.dotsPerInch }
            .map { it.x }.sorted().ifEmpty { throw Refused("$name names no resolution for PWG raster pages.") }
    }

    /** One IPP request over HTTP and the printer's answer; a printer that can't be reached is refused. */
    private fun send(uri: URI, request: IppPacket, document: ByteArray = ByteArray(0)): IppPacket {
        val body = ByteArrayOutputStream().also { request.write(it); it.write(document) }.toByteArray()
        try {
            val c = URL("http", uri.host, if (uri.port == -1) 631 else uri.port, uri.rawPath.ifEmpty { "/" })
                .openConnection() as HttpURLConnection
            c.connectTimeout = 10000
            c.readTimeout = 60000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/ipp")
            c.setRequestProperty("Connection", "close")
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            if (c.responseCode != 200) throw Refused("The printer at ${where(uri)} answered HTTP ${c.responseCode}.")
            val answer = c.inputStream.use { IppPacket.read(it) }
            if (answer.code >= 0x100) throw Refused("The printer at ${where(uri)} refused: " +
                (answer.getString(Tag.operationAttributes, Types.statusMessage) ?: answer.status.name) + ".")
            return answer
        } catch (e: IOException) {
            throw Refused("The printer at ${where(uri)} does not answer (${e.message ?: e.javaClass.simpleName}).")
        }
    }

    private fun print(lockFile: File, p: JSONObject, ask: Ask): JSONObject {
        if (!lockFile.exists()) throw Refused("No printer is chosen yet: choose one first.")
        val file = p.optString("file")
        if (file.isEmpty() || !File(file).isFile) throw Refused("There is no paper to print.")
        val title = p.optString("title").ifBlank { "Morning Paper" }
        val (uri, attrs) = ask(JSONObject(lockFile.readText()).optString("uri"))
        val name = name(uri, attrs)
        val dpi = resolutions(name, attrs).let { r -> r.lastOrNull { it <= 300 } ?: r.first() }
        val raster = ByteArrayOutputStream().apply { write("RaS2".toByteArray()) }
        val sides = try {
            val list = ask("pages.info", JSONObject().put("file", file)).result.optJSONArray("sides") ?: JSONArray()
            if (list.length() == 0) throw Refused("The paper has no pages to print.")
            for (i in 0 until list.length()) {
                val side = list.getJSONObject(i)
                val points = side.getInt("width") to side.getInt("height")
                val width = (points.first * dpi / 72.0).roundToInt()
                val height = (points.second * dpi / 72.0).roundToInt()
                val grey = ByteArray(width * height)
                for (top in 0 until height step STRIPE) {
                    val rows = minOf(STRIPE, height - top)
                    val stripe = ask("pages.stripe", JSONObject().put("file", file).put("page", i).put("dpi", dpi)
                        .put("top", top).put("rows", rows).put("width", width)).blob
                    if (stripe == null || stripe.size < width * rows) throw Refused("The app drew no side ${i + 1}.")
                    System.arraycopy(stripe, 0, grey, top * width, width * rows)
                }
                page(raster, grey, width, height, dpi, points, list.length())
            }
            list.length()
        } finally {
            try { ask("pages.done", JSONObject()) } catch (e: Refused) {}
        }
        val job = send(uri, IppPacket.printJob(uri).putOperationAttributes(
            Types.requestingUserName.of("Morning Paper"), Types.jobName.of(title), Types.documentFormat.of(FORMAT)).build(),
            raster.toByteArray())
        val id = job.getValue(Tag.jobAttributes, Types.jobId)
        return JSONObject().put("line", "Sent $sides ${if (sides == 1) "side" else "sides"} of “$title” to $name" +
            (if (id != null) " (job $id)." else "."))
    }

    /** One page of PWG raster: its header, then each line once with its repeat count, packed in runs. */
    private fun page(out: ByteArrayOutputStream, grey: ByteArray, width: Int, height: Int, dpi: Int,
                     points: Pair<Int, Int>, total: Int) {
        val h = ByteBuffer.allocate(1796)
        h.put("PwgRaster".toByteArray())
        h.putInt(276, dpi).putInt(280, dpi)                // HWResolution
        h.putInt(340, 1)                                   // NumCopies
        h.putInt(352, points.first).putInt(356, points.second) // PageSize in points
        h.putInt(372, width).putInt(376, height)
        h.putInt(384, 8).putInt(388, 8).putInt(392, width) // BitsPerColor, BitsPerPixel, BytesPerLine
        h.putInt(396, 0).putInt(400, 18).putInt(420, 1)    // chunky, sgray, one colour
        h.putInt(452, total).putInt(456, 1).putInt(460, 1) // TotalPageCount, CrossFeed- and FeedTransform
        out.write(h.array())
        var y = 0
        while (y < height) {
            val at = y * width
            var repeat = 1
            while (repeat < 256 && y + repeat < height &&
                Arrays.equals(grey, at, at + width, grey, at + repeat * width, at + (repeat + 1) * width)) repeat++
            out.write(repeat - 1)
            var x = 0
            while (x < width) {
                var run = 1
                while (x + run < width && run < 128 && grey[at + x + run] == grey[at + x]) run++
                if (run > 1) {
                    out.write(run - 1); out.write(grey[at + x].toInt()); x += run; continue
                }
                var literal = 1
                while (x + literal < width && literal < 128 &&
                    (x + literal + 1 == width || grey[at + x + literal] != grey[at + x + literal + 1])) literal++
                out.write(if (literal == 1) 0 else 257 - literal)
                out.write(grey, at + x, literal)
                x += literal
            }
            y += repeat
        }
    }
}
