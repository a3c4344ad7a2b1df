/*
 * Loads the fitted page HTML named by the name extra from the blink output, waits for its fonts,
 * then rasterizes it at two resolutions. Each resolution is drawn in horizontal stripes, so only
 * one stripe bitmap exists at a time. Dark pixels are counted from a sparse sample, the third
 * stripe is saved as a PNG, and peak PSS is taken after each stripe. The results, or an error when
 * the page is missing, go to p6.json, and the service then stops itself.
 */
package llc.konsensus.morningpaper

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Debug
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

/**
 * Draws one fitted page at 300 and at 600 dpi in stripes of at most 512 rows
 * and records the time, the dark samples and the peak PSS for each resolution.
 */
class RasterProof : Service() {
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The directory is set before anything rendered, inside this process.
        WebView.setDataDirectorySuffix("raster")
        // Draw the whole document, not just the visible part.
        WebView.enableSlowWholeDocumentDraw()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val out = File(proofDir(this), "out").apply { mkdirs() }
        val name = intent?.getStringExtra("name").orEmpty()
        val html = File(File(out, "blink"), "$name.html").takeIf(File::exists)?.readText()
        // With no page, an error record overwrites p6.json and the service stops without loading
        // anything. START_NOT_STICKY keeps the system from restarting it without an intent.
        if (html == null) {
            File(out, "p6.json").writeText(
                JSONObject().put("error", "no fitted page named $name").toString())
            stopSelf()
            return START_NOT_STICKY
        }
        val app = applicationContext
        val sheet = Press.Sheet(app, html, File(EngineFiles.unpack(this), "layout"),
            null, 794, 2246, 1)
        sheet.load {
            // Start loading every font, then poll until all of them report loaded.
            sheet.web.evaluateJavascript(
                "Promise.all([...document.fonts].map(function(f){return f.load()" +
                ".catch(function(){});}));void 0;", null)
            // Each retry waits 100 ms, so 100 tries cap the wait at about ten seconds, after which
            // drawing goes ahead anyway.
            fun waitForFonts(tries: Int, then: () -> Unit) {
                sheet.web.evaluateJavascript(
                    "(function(){var n=0,l=0;document.fonts.forEach(function(f)" +
                    "{n++;if(f.status==='loaded')l++;});return l+'/'+n;})()") { r ->
                    val p = r.trim('"').split("/")
                    // The script's value comes back JSON-quoted, so the quotes are trimmed before
                    // splitting. For example, "3/4" retries and "4/4" proceeds. "0/0" never counts
                    // as ready, so a page without fonts waits out every try.
                    if ((p.size == 2 && p[0] == p[1] && p[1] != "0") || tries <= 0) then()
                    else main.postDelayed({ waitForFonts(tries - 1, then) }, 100)
                }
            }
            // A further 500 ms settle delay follows before any drawing.
            waitForFonts(100) { main.postDelayed({
                val result = JSONObject().put("name", name)
                for (dpi in intArrayOf(300, 600)) {
                    // At 300 dpi the scale is 3.125, which gives 2481 × 3509 pixels in seven
                    // stripes: six of 512 rows and one of 437. At 600 dpi the scale is 6.25, which
                    // gives 4962 × 7018 pixels in fourteen stripes, the last of 362 rows.
                    val scale = dpi / 96f
                    val width = (794 * scale).toInt()
                    val height = (1123 * scale).toInt()
                    val t0 = SystemClock.elapsedRealtime()
                    var dark = 0L
                    var strips = 0
                    var pssMax = 0
                    val density = resources.displayMetrics.density
                    var y = 0
                    while (y < height) {
                        val h = minOf(512, height - y)
                        // Each stripe gets a fresh white bitmap that is recycled after use. The
                        // largest live bitmap is therefore one stripe, for example 2481 × 512 × 4
                        // bytes ≈ 5 MB at 300 dpi.
                        val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                        bmp.eraseColor(Color.WHITE)
                        // ARGB_8888 so that getPixels can read the stripe back below.
                        Canvas(bmp).apply {
                            // Page points are scaled and then shifted up by y, so rows y to y+h of
                            // the scaled page land in this bitmap. Dividing by density undoes the
                            // view's pixel density.
                            translate(0f, -y.toFloat())
                            scale(scale / density, scale / density)
                            sheet.web.draw(this)
                        }
                        // Sample every fourth pixel of every fourth row for dark pixels.
                        val row = IntArray(width)
                        for (yy in 0 until h step 4) {
                            bmp.getPixels(row, 0, width, 0, yy, width, 1)
                            // A red value below 128 counts as dark. A full 2481-wide stripe
                            // examines 621 columns in each of 128 sampled rows.
                            dark += (0 until width step 4).count { Color.red(row[it]) < 128 }
                        }
                        // The strips counter still holds the number of earlier stripes, so 2 saves
                        // the third stripe, rows 1024 to 1535.
                        if (strips == 2) File(out, "p6-$dpi-stripe2.png").outputStream().use {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                        }
                        bmp.recycle()
                        // PSS is read after each stripe has been drawn and recycled, and only the
                        // largest reading is kept.
                        pssMax = maxOf(pssMax, Debug.getPss().toInt())
                        strips++
                        y += h
                    }
                    result.put("dpi$dpi", JSONObject()
                        .put("width", width).put("height", height)
                        .put("stripes", strips).put("darkSamples", dark)
                        .put("ms", SystemClock.elapsedRealtime() - t0)
                        .put("pssMaxKb", pssMax))
                }
                // Both resolutions are written together once the loop has finished, and only then
                // are the sheet and service closed.
                File(out, "p6.json").writeText(result.toString(1))
                sheet.close()
                stopSelf()
            }, 500) }
        }
        return START_NOT_STICKY
    }
}
