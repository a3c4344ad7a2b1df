/*
 * Part of the network printer's stand-in: reads a PWG raster document (PWG 5102.4) of 8-bit grey
 * pages into pictures, as a printer would put them on paper. Anything else is refused.
 */
package stubs.printer

import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.nio.ByteBuffer

object PwgPages {
    private const val HEADER = 1796

    fun read(bytes: ByteArray): List<BufferedImage> {
        require(String(bytes, 0, 4, Charsets.US_ASCII) == "RaS2") { "not PWG raster" }
        val pages = mutableListOf<BufferedImage>()
        var at = 4
        while (at < bytes.size) {
            val h = ByteBuffer.wrap(bytes, at, HEADER).slice()
            require(String(bytes, at, 9, Charsets.US_ASCII) == "PwgRaster") { "page ${pages.size + 1} has no PWG header" }
            val width = h.getInt(372)
            val height = h.getInt(376)
            require(h.getInt(384) == 8 && h.getInt(388) == 8 && h.getInt(400) == 18) { "only sgray_8 is taken" }
            at += HEADER
            val page = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
            val grey = (page.raster.dataBuffer as DataBufferByte).data
            val line = ByteArray(width)
            var y = 0
            while (y < height) {
                // A line: how often it repeats, then runs of one pixel and literal pixels.
                val repeat = (bytes[at++].toInt() and 0xff) + 1
                var x = 0
                while (x < width) {
                    val n = bytes[at++].toInt() and 0xff
                    if (n < 128) {
                        line.fill(bytes[at++], x, minOf(width, x + n + 1)); x += n + 1
                    } else {
                        val count = minOf(257 - n, width - x)
                        System.arraycopy(bytes, at, line, x, count); at += 257 - n; x += count
                    }
                }
                repeat(minOf(repeat, height - y)) { System.arraycopy(line, 0, grey, (y++) * width, width) }
            }
            pages += page
        }
        return pages
    }
}
