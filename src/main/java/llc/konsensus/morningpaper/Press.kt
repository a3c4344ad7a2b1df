/*
 * Renders pages off screen for requests that arrive as a tag, a method name and JSON parameters.
 * The asked method routes press.open, press.run, press.pdf, press.html and press.close, and
 * answers or refuses each tag through CoreBridge. press.open builds a Sheet, stores it under a
 * fresh number and answers that number once the page has loaded; the other methods find the sheet
 * by that number. A Sheet owns a WebView laid out at a fixed size, serves its page and local files
 * from a private https origin, runs scripts and polls for their results, and prints the page into
 * a memory file as PDF. The expected order is open, then any run, html or pdf calls, then close,
 * which destroys the WebView.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PressCallbacks
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.system.Os
import android.system.OsConstants
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.json.JSONObject
import org.json.JSONTokener

// The printer, off screen: a web view per open sheet lays out the page and
// prints it to PDF bytes, with no print dialog.

class Press(private val context: Context) {

    /**
     * Open sheets, keyed by the number press.open hands back. An entry leaves on press.close, or
     * when its load fails, since the caller then never gets its number.
     */
    private val sheets: MutableMap<Int, Sheet> = HashMap()
    /**
     * Counts up from 0, so the first sheet is 1, and numbers are never reused after a close.
     */
    private var lastSheet: Int = 0

    /**
     * Anything thrown synchronously becomes a refusal carrying its message, such as a missing
     * required key in p or an unknown sheet number. Failures that happen later, inside the
     * asynchronous callbacks, are reported by those callbacks instead.
     */
    fun asked(tag: Long, method: String, p: JSONObject) {
        try {
            when (method) {
                "press.open" -> {
                    // The number is taken before construction, so a Sheet constructor that throws
                    // still uses one up.
                    val sheet: Int = ++lastSheet
                    // An empty or missing art path means no art directory, and then serve denies
                    // every /art/ request.
                    val art: String = p.optString("art", "")
                    val built = Sheet(
                        context, p.getString("html"), File(p.getString("resources")),
                        if (art.isEmpty()) null else File(art),
                        p.getInt("width"), p.getInt("height"), p.optInt("scale", 1))
                    // Stored before the load starts, but the number is answered only when the load
                    // callback reports no error; a failed load closes the sheet.
                    sheets[sheet] = built
                    built.load { error ->
                        ProofHooks.on?.mark("loaded")
                        if (error == null) CoreBridge.answer(tag, JSONObject().put("sheet", sheet))
                        else { sheets.remove(sheet)?.close(); CoreBridge.refuse(tag, error) }
                    }
                }
                "press.run" -> {
                    val sheet: Sheet = sheet(p)
                    // Answers the script's value as a string, or refuses with the script's error
                    // or the timeout message.
                    sheet.run(p.getString("script"), p.getString("call")) { json, error ->
                        ProofHooks.on?.mark("fitted")
                        if (json != null)
                            CoreBridge.answer(tag, JSONObject().put("value", json))
                        else CoreBridge.refuse(tag, error ?: "no answer")
                    }
                }
                "press.pdf" -> {
                    val sheet: Sheet = sheet(p)
                    // Answers the page count as JSON with the PDF bytes passed alongside it; the
                    // count may be 0 when it could not be read.
                    sheet.pdf(
                        p.getInt("sides"), p.getDouble("widthPt"), p.getDouble("heightPt"),
                        p.optString("title")) { bytes, pages, error ->
                            if (bytes != null) CoreBridge.answer(
                                tag, JSONObject().put("pages", pages), bytes)
                            else CoreBridge.refuse(tag, error ?: "no PDF")
                        }
                }
                "press.html" -> {
                    val sheet: Sheet = sheet(p)
                    sheet.html { html, error ->
                        if (html != null) CoreBridge.answer(
                            tag, JSONObject().put("html", html))
                        else CoreBridge.refuse(tag, error ?: "no page")
                    }
                }
                "press.close" -> {
                    // Closing an unknown or already closed number still answers success, because
                    // remove returns null and close is skipped.
                    sheets.remove(p.getInt("sheet"))?.close()
                    CoreBridge.answer(tag, JSONObject())
                }
                else -> CoreBridge.refuse(tag, "The host has no $method.")
            }
        } catch (e: Exception) {
            CoreBridge.refuse(tag, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Throws for a number that is not open, and asked turns that into a refusal.
     */
    private fun sheet(p: JSONObject): Sheet {
        val sheet: Sheet? = sheets[p.getInt("sheet")]
        if (sheet == null) throw IllegalStateException("That page is not open.")
        return sheet
    }

    // One open page: an off-screen web view and the resources it may load.
    class Sheet(
        context: Context, html: String, private val resources: File,
        private val art: File?, width: Int, height: Int, private val scale: Int) {

        /**
         * Callbacks from evaluateJavascript arrive on the main looper, and poll uses this handler
         * to schedule its next try there.
         */
        private val main: Handler = Handler(Looper.getMainLooper())
        /**
         * Rewritten once, at construction. Every morningpaper-layout: prefix becomes ORIGIN, so
         * morningpaper-layout:/fonts/a.otf becomes ORIGIN followed by /fonts/a.otf and resolves
         * through serve. The precision style is also inserted before </head>.
         */
        private val index: ByteArray = blink(html.replace(SCHEME, ORIGIN)).toByteArray()

        /**
         * Internal, so other code in the same module can reach the view.
         */
        internal val web: WebView = WebView(context)
        /**
         * Set by load and cleared by finish. Whichever of page finished, main-frame error or
         * renderer loss reaches finish first decides the load result; later calls find it null and
         * do nothing.
         */
        private var loaded: ((String?) -> Unit)? = null
        /**
         * Numbers each run so that overlapping scripts leave their results under different window
         * keys.
         */
        private var runs: Int = 0
        /**
         * Turns true on the first print. From then on, retries and later pdf calls skip fixing the
         * flow heights and adding the print style.
         */
        private var printRules: Boolean = false

        init {
            val s: WebSettings = web.getSettings()
            s.setJavaScriptEnabled(true)
            // File and content URLs are off; every resource comes through serve instead.
            s.setAllowFileAccess(false)
            s.setAllowContentAccess(false)
            s.setDomStorageEnabled(false)
            // Text zoom is fixed at 100 so the device's font size setting can't change the layout.
            @Suppress("DEPRECATION") s.setTextZoom(100)
            // Without wide viewport or overview mode, the page is laid out at the view's own pixel
            // width.
            s.setUseWideViewPort(false)
            s.setLoadWithOverviewMode(false)
            s.setBlockNetworkImage(false)
            web.setBackgroundColor(Color.WHITE)
            web.setWebViewClient(object : WebViewClient() {
                // serve never returns null, so no request falls through to the network.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    serve(request.url)
                // Returning true blocks every navigation away from the loaded page.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
                override fun onPageFinished(view: WebView, url: String) = finish(null)
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) finish("The page did not load: " + error.description)
                }
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    finish("The press's web view stopped."); return true  // don't kill the host
                }
            })

            // Lay the view out off screen at the sheet's size, times scale and
            // screen density.
            val density = context.resources.displayMetrics.density
            // For example, a 400 by 600 sheet at scale 2 on a screen of density 2.625 is laid out
            // at 2100 by 3150 pixels.
            val w: Int = (width * scale * density).roundToInt()
            val h: Int = (height * scale * density).roundToInt()
            web.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            // The view has no parent to size it, so measure and layout are called directly to give
            // the page a real width and height.
            web.layout(0, 0, w, h)
        }

        fun load(done: (String?) -> Unit) {
            loaded = done
            // Only the address matters here: serve answers /index.html with the rewritten bytes
            // held in index.
            web.loadUrl("$ORIGIN/index.html")
        }

        private fun finish(error: String?) {
            val done: (String?) -> Unit = loaded ?: return
            loaded = null
            done(error)
        }

        /**
         * Allows only https requests to HOST. /index.html gets the page from memory, /art/ paths
         * map into art, and every other path maps into resources. Each refusal is an empty 404
         * response rather than null.
         */
        private fun serve(url: Uri): WebResourceResponse? {
            val deny = WebResourceResponse("text/plain", "utf-8", 404, "Not here", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            if (url.scheme != "https" || url.host != HOST) return deny
            val path: String = url.path ?: return deny
            if (path == "/index.html")
                return WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(index))
            val (root, rest) = if (path.startsWith("/art/")) {
                val art: File = this.art ?: return deny
                art to path.removePrefix("/art/")
            } else resources to path.removePrefix("/")
            // Android fonts: the relative TTF if it exists, else the OTF.
            val file: File = android(root, rest) ?: File(root, rest).canonicalFile
            // canonicalFile has already resolved .. segments and links, so a rest of ../secret
            // lands outside root and is denied. The separator suffix keeps a sibling directory
            // such as resources2 from passing as resources, and it also rejects the root itself.
            if (!file.path.startsWith(root.canonicalPath + File.separator)) return deny
            if (!file.isFile) return deny
            // The encoding is left null so the file's bytes pass through unchanged; the header
            // allows use from the page's own origin.
            return WebResourceResponse(
                mime(file.name), null, 200, "OK",
                mapOf("Access-Control-Allow-Origin" to ORIGIN),
                FileInputStream(file))
        }

        /**
         * Only the four named OTF faces under fonts/ are swapped. For example,
         * fonts/texgyrepagella-bold.otf looks for fonts-android/mp-pagella-ttf-bold.ttf under the
         * same root. A missing TTF returns null, and serve then falls back to the OTF.
         */
        private fun android(root: File, rest: String): File? {
            val match = Regex("""^fonts/texgyrepagella-(regular|italic|bold|bolditalic)\.otf$""").find(rest)
                ?: return null
            val ttf: File = File(root, "fonts-android/mp-pagella-ttf-${match.groupValues[1]}.ttf").canonicalFile
            return ttf.takeIf { it.isFile }
        }

        // --- press.run: an expression, its value on the way out ---------------

        fun run(script: String, call: String, done: (String?, String?) -> Unit) {
            // For example, the third run on a sheet uses window.__mpRun3.
            val key: String = "__mpRun${++runs}"
            // The script runs inside an async function, so it may use await, and its own return
            // value is ignored; only call is awaited. The result is stored as {v:value}, or as
            // {e:message} on rejection. The key is reset first so poll can tell "not yet" from an
            // answer. A script with a syntax error never sets the key, so poll waits the full two
            // minutes.
            val wrapped: String =
                "(function(){window.$key=undefined;(async function(){\n$script\nreturn await $call;\n})()" +
                ".then(function(v){window.$key={v:v};},function(e){window.$key={e:String(e)};});})();void 0;"
            web.evaluateJavascript(wrapped, null)
            // The script leaves its outcome on window; wait for it there.
            poll(key, System.currentTimeMillis(), done)
        }

        /**
         * evaluateJavascript returns the JSON encoding of the value, so a ready result arrives
         * twice encoded: a JSON string holding JSON text. JSONTokener strips the outer layer and
         * JSONObject parses the box. A value that is not a string is returned via toString, so 42
         * comes back as "42" and an object as its JSON text. JSON drops an undefined v, so a box
         * without e is an answer, and undefined comes back as "null".
         */
        private fun poll(key: String, since: Long, done: (String?, String?) -> Unit) {
            // Every 100 ms, for up to two minutes.
            web.evaluateJavascript(
                "window.$key===undefined?null:JSON.stringify(window.$key)") { raw ->
                if (raw == null || raw == "null") {
                    // since is fixed at the first poll, so the two minutes count from the run and
                    // not from each retry. An answer found on any poll is taken before the clock
                    // is checked.
                    if (System.currentTimeMillis() - since > 120_000) done(null, "The script took too long.")
                    else main.postDelayed({ poll(key, since, done) }, 100)
                    return@evaluateJavascript
                }
                val box = JSONObject(JSONTokener(raw).nextValue() as String)
                if (!box.has("e")) {
                    val v: Any = box.opt("v") ?: JSONObject.NULL
                    done(if (v is String) v else v.toString(), null)
                } else done(null, box.optString("e"))
            }
        }

        // --- press.html: the page as it stands -------------------------------

        fun html(done: (String?, String?) -> Unit) {
            // The Kotlin \\n reaches JavaScript as \n, so the doctype line ends in a real newline.
            // The value arrives as a JSON string literal, which JSONTokener decodes back to the
            // page text; anything else, including a null raw value, becomes an error.
            web.evaluateJavascript(
                "'<!doctype html>\\n'+document.documentElement.outerHTML") { raw ->
                val box = if (raw == null) null else JSONTokener(raw).nextValue()
                if (box is String) done(box, null)
                else done(null, "The page could not be read back.")
            }
        }

        // --- press.pdf: the page printed to PDF bytes ------------------------

        fun pdf(sides: Int, widthPt: Double, heightPt: Double, title: String, done: (ByteArray?, Int, String?) -> Unit) {
            // When ProofHooks.on is set, the page's column geometry is measured and passed to its
            // columns before printing. A result that doesn't parse, or a columns call that throws,
            // is ignored, and printing goes ahead either way.
            val probe = ProofHooks.on
            if (probe != null) {
                // Column width is the flow width minus the gaps, divided by the column count. Each
                // word goes to a column by the left edge of its last rectangle; hidden or
                // zero-width words are skipped. For example, width 620, 3 columns and gap 10 give
                // w=200, so a word 215 px in lands at floor((215+5)/210)=1, the second column. The
                // last line is every word whose bottom lies within half the deepest word's height
                // of the deepest bottom, sorted left to right.
                web.evaluateJavascript(COLUMNS) { raw ->
                    try { probe.columns(JSONObject(JSONTokener(raw).nextValue() as String)) } catch (e: Exception) { }
                    print(widthPt, heightPt, title, done)
                }
            } else print(widthPt, heightPt, title, done)
        }

        // A failed print is tried once more.
        private fun print(widthPt: Double, heightPt: Double, title: String, done: (ByteArray?, Int, String?) -> Unit) {
            // The second attempt passes done straight through, so its failure reaches the caller
            // without another retry.
            printOnce(widthPt, heightPt, title) { pdf, pages, error ->
                if (pdf != null) done(pdf, pages, null)
                else {
                    ProofHooks.on?.mark("print retried: " + error)
                    printOnce(widthPt, heightPt, title, done)
                }
            }
        }

        private fun printOnce(widthPt: Double, heightPt: Double, title: String, done: (ByteArray?, Int, String?) -> Unit) {
            // Print rules: the paper size in points, no margins, one .page per side.
            val quiet = "@page{size:${widthPt}pt ${heightPt}pt;margin:0}" +
                "@media print{html,body{margin:0!important;padding:0!important}" +
                ".page{margin:0!important;break-after:page}.page:last-of-type{break-after:auto}" +
                "*{orphans:1!important;widows:1!important}" +
                (if (scale > 1) "html{zoom:${1.0 / scale}!important}" else "") + "}"
            // Once per sheet: fix each .flow's height with 12px to spare and
            // add the print rules to the page.
            val prepare = if (printRules) "void 0;" else "(function(){document.querySelectorAll('.flow').forEach(function(f){var h=f.getBoundingClientRect().height,mb=parseFloat(getComputedStyle(f).marginBottom)||0;f.style.flex='none';f.style.height=(h+$SLACK)+'px';f.style.marginBottom=(mb-$SLACK)+'px';});var s=document.createElement('style');s.textContent=${JSONObject.quote(quiet)};document.head.appendChild(s);})();void 0;"
            // Set at once, so the retry in print and later pdf calls reuse the rules already on
            // the page.
            printRules = true
            web.evaluateJavascript(prepare) {
                // Media sizes are in thousandths of an inch, so 612 points, which is 8.5 inches,
                // gives 8500.
                fun pt(points: Double): Int = (points / 72.0 * 1000.0).roundToInt() // mils
                val attrs: PrintAttributes = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize(
                        "mp", "Morning Paper", pt(widthPt), pt(heightPt)))
                    .setResolution(PrintAttributes.Resolution("mp", "600 dpi", 600, 600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build()
                val adapter: PrintDocumentAdapter =
                    web.createPrintDocumentAdapter(title.ifEmpty { "Morning Paper" })
                // The PDF goes to an anonymous memory file rather than to storage; written or
                // failed closes fd.
                val fd: FileDescriptor = Os.memfd_create("mp-press", 0)
                // Lays out, writes into the memory file, and reads the PDF back.
                val callbacks = object : PressCallbacks.Done {
                    // Runs once layout is done and writes all pages to a duplicate of fd. The
                    // adapter can then close its own copy while fd stays open for reading back.
                    override fun laidOut(info: PrintDocumentInfo) {
                        try {
                            adapter.onWrite(arrayOf(PageRange.ALL_PAGES),
                                ParcelFileDescriptor.dup(fd), CancellationSignal(),
                                PressCallbacks.write(this))
                        } catch (e: Throwable) { failed(e.message ?: e.javaClass.simpleName) }
                    }
                    // A duplicate shares fd's file offset. Reading starts from 0, and the second
                    // lseek rewinds the offset that readBytes left at the end, before PdfRenderer
                    // opens another duplicate.
                    override fun written(pages: Array<out PageRange>) {
                        adapter.onFinish()
                        try {
                            val bytes: ByteArray
                            try {
                                Os.lseek(fd, 0, OsConstants.SEEK_SET)
                                bytes = FileInputStream(fd).readBytes()
                                Os.lseek(fd, 0, OsConstants.SEEK_SET)
                            } catch (e: Exception) {
                                done(null, 0, "The PDF could not be read back: ${e.message}"); return
                            }
                            // A page count that can't be read leaves 0; the
                            // PDF is answered anyway.
                            var pages: Int = 0
                            // use closes the renderer, and with it the duplicate it was given.
                            try { PdfRenderer(ParcelFileDescriptor.dup(fd)).use { pages = it.pageCount } }
                            catch (e: Exception) { }
                            try {
                                ProofHooks.on?.mark("printed")
                                done(bytes, pages, null)
                            }
                            catch (e: Exception) {
                                done(null, 0, "The PDF could not be read back: ${e.message}")
                            }
                        } finally { Os.close(fd) }
                    }
                    // Closes fd and reports the failure; when called from print, this is what
                    // triggers the single retry.
                    override fun failed(reason: CharSequence) {
                        try { Os.close(fd) } catch (e: Exception) { }
                        done(null, 0, "The PDF was not written: $reason")
                    }
                }
                try {
                    // onStart comes before onLayout. Layout is requested with no previous
                    // attributes, and its result arrives through callbacks.laidOut. Anything
                    // thrown here goes to failed, which closes fd.
                    adapter.onStart()
                    adapter.onLayout(null, attrs, null, PressCallbacks.layout(callbacks), Bundle())
                } catch (e: Throwable) {
                    callbacks.failed(e.message ?: e.javaClass.simpleName)
                }
            }
        }

        /**
         * After destroy the view can't be used again. asked removes the sheet from the map before
         * calling this, so the sheet can no longer be reached by number.
         */
        fun close() {
            web.stopLoading()
            web.destroy()
        }
    }

    companion object {
        // Measures, for each column of each .flow on every .page, its box and
        // the words of its last line, as JSON.
        const val COLUMNS: String =
            "(function(){var out=[];document.querySelectorAll('.page').forEach(function(page,side){\n" +
            "var pr=page.getBoundingClientRect();page.querySelectorAll('.flow').forEach(function(flow){\n" +
            "var fr=flow.getBoundingClientRect();var cs=getComputedStyle(flow);var n=parseInt(cs.columnCount)||1;var gap=parseFloat(cs.columnGap)||0;\n" +
            "var w=(fr.width-gap*(n-1))/n;var cols=[];for(var i=0;i<n;i++)cols.push([]);\n" +
            "var tw=document.createTreeWalker(flow,NodeFilter.SHOW_TEXT,null);var t;while((t=tw.nextNode())){\n" +
            "if(t.parentElement&&getComputedStyle(t.parentElement).visibility==='hidden')continue;var re=/\\S+/g,m;while((m=re.exec(t.data))){\n" +
            "var r=document.createRange();r.setStart(t,m.index);r.setEnd(t,m.index+m[0].length);var b=r.getClientRects();if(!b.length)continue;var q=b[b.length-1];\n" +
            "if(q.width===0)continue;var c=Math.floor((q.left-fr.left+gap/2)/(w+gap));if(c<0||c>=n)continue;cols[c].push({x:q.left-pr.left,y:q.top-pr.top,b:q.bottom-pr.top,w:m[0]});}}\n" +
            "cols.forEach(function(ws,c){if(!ws.length){out.push({side:side+1,column:c+1,left:fr.left-pr.left+c*(w+gap),width:w,top:fr.top-pr.top,bottom:fr.bottom-pr.top,last:''});return;}\n" +
            "var lw=ws.reduce(function(a,o){return o.b>a.b?o:a;});var maxb=lw.b,hh=(lw.b-lw.y)/2;var line=ws.filter(function(o){return o.b>maxb-hh;}).sort(function(a,b){return a.x-b.x;});\n" +
            "out.push({side:side+1,column:c+1,left:fr.left-pr.left+c*(w+gap),width:w,top:fr.top-pr.top,bottom:fr.bottom-pr.top,lastTop:Math.min.apply(null,line.map(function(o){return o.y;})),lastBottom:maxb,last:line.map(function(o){return o.w;}).join(' ')});});});});\n" +
            "return JSON.stringify({columns:out});})()"
        /**
         * The only host serve answers; every page request must use it, or it gets a 404.
         */
        const val HOST: String = "press.morningpaper.invalid"
        const val ORIGIN: String = "https://$HOST"
        const val SLACK: Int = 12
        /**
         * Replaced by ORIGIN throughout the page before it is served.
         */
        const val SCHEME: String = "morningpaper-layout:"

        // Puts a style before </head> that renders all text with geometric
        // precision.
        fun blink(html: String): String {
            val chrome: String =
                "<style id=\"press-blink\">html{text-rendering:geometricPrecision!important}" +
                "*{text-rendering:geometricPrecision!important}</style>"
            // Only the first </head> is used. A page with no </head> comes back unchanged, without
            // the style.
            val anchor: Int = html.indexOf("</head>")
            return if (anchor < 0) html else
                html.substring(0, anchor) + chrome + html.substring(anchor)
        }

        /**
         * Looks at the extension after the last dot, lowercased, so Logo.PNG gives image/png. A
         * name with no dot gives an empty extension and application/octet-stream.
         */
        fun mime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js" -> "text/javascript"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "otf" -> "font/otf"
            "ttf" -> "font/ttf"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            else -> "application/octet-stream"
        }
    }
}
