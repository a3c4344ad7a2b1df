/*
 * Stand-in: the WebView, handed on to headless Chromium (Chromium.kt). Every request of the page
 * is paused in the browser and answered by the app's WebViewClient.shouldInterceptRequest; scripts,
 * printing and drawing run in the browser. Callbacks reach the app on the main looper.
 */
package stubs.web

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.view.View
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class ShadowChromiumWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private var page: Pair<String, String>? = null
    /** The address loadUrl asked for: its document is loaded without asking the client. */
    @Volatile private var loading: String? = null
    private val density: Float get() = view.resources.displayMetrics.density

    private fun session(): String = (page ?: Chromium.page(::event).also { page = it }).second

    private fun send(method: String, params: JSONObject = JSONObject()) = Chromium.send(method, params, session())

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val session = session()
        Chromium.call("Page.enable", session = session)
        Chromium.call("Fetch.enable", JSONObject().put("patterns",
            JSONArray().put(JSONObject().put("urlPattern", "*").put("requestStage", "Request"))), session)
        // The view's measured size, at the screen density, is the browser's viewport.
        Chromium.call("Emulation.setDeviceMetricsOverride", JSONObject()
            .put("width", (view.measuredWidth / density).roundToInt())
            .put("height", (view.measuredHeight / density).roundToInt())
            .put("deviceScaleFactor", density.toDouble()).put("mobile", false), session)
        loading = url
        send("Page.navigate", JSONObject().put("url", url)).thenAccept { result ->
            val text = result.optString("errorText")
            if (text.isNotEmpty()) main.post {
                webViewClient?.onReceivedError(view, Request(Uri.parse(url), true), Error(text))
            }
        }
    }

    private fun event(method: String, params: JSONObject) {
        // Only the browser's load-finished and paused-request events reach the app from here. The
        // platform's WebView also reports page start and resource loads to its client.
        when (method) {
            "Page.loadEventFired" -> main.post { webViewClient?.onPageFinished(view, lastLoadedUrl) }
            "Fetch.requestPaused" -> answer(params)
        }
    }

    /** Answers one paused request with what the app's client serves for it. */
    private fun answer(params: JSONObject) {
        val id = JSONObject().put("requestId", params.getString("requestId"))
        try {
            val url = params.getJSONObject("request").getString("url")
            val mainFrame = params.optString("resourceType") == "Document" && params.optString("frameId") == page?.first
            val request = Request(Uri.parse(url), mainFrame)
            if (mainFrame && url != loading) {
                val asked = CompletableFuture<Boolean>()
                main.post { asked.complete(webViewClient?.shouldOverrideUrlLoading(view, request) ?: false) }
                if (asked.get(60, TimeUnit.SECONDS)) {
                    send("Fetch.failRequest", id.put("errorReason", "Aborted")); return
                }
            }
            if (mainFrame) loading = null
            val response = webViewClient?.shouldInterceptRequest(view, request)
            if (response == null) { send("Fetch.continueRequest", id); return }
            val headers = JSONArray()
            response.responseHeaders?.forEach { (k, v) -> headers.put(JSONObject().put("name", k).put("value", v)) }
            val type = response.mimeType + (response.encoding?.let { "; charset=$it" } ?: "")
            if (response.mimeType != null) headers.put(JSONObject().put("name", "Content-Type").put("value", type))
            val body = response.data?.use { it.readBytes() } ?: ByteArray(0)
            id.put("responseCode", if (response.statusCode == 0) 200 else response.statusCode)
                .put("responseHeaders", headers).put("body", Base64.encodeToString(body, Base64.NO_WRAP))
            response.reasonPhrase?.let { id.put("responsePhrase", it) }
            send("Fetch.fulfillRequest", id)
        } catch (e: Exception) {
            send("Fetch.failRequest", id.put("errorReason", "Failed"))
        }
    }

    /** The value's JSON encoding, as Android gives it: undefined and failures are null. */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        send("Runtime.evaluate", JSONObject().put("expression", script).put("returnByValue", true))
            .handle { result, _ ->
                val value = result?.takeUnless { it.has("exceptionDetails") }?.optJSONObject("result")
                val json = when (val v = value?.opt("value")) {
                    null, JSONObject.NULL -> "null"
                    is String -> JSONObject.quote(v)
                    else -> v.toString()
                }
                if (callback != null) main.post { callback.onReceiveValue(json) }
            }
    }

    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        private var attributes: PrintAttributes? = null

        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            attributes = new
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
        }

        // The page ranges asked for and the cancel signal are ignored, and every page is printed
        // with zero margins. The platform's adapter writes only the ranges asked for, and the
        // layout above leaves the page count unknown.
        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor,
                             cancel: CancellationSignal?, callback: WriteResultCallback) {
            val media = attributes?.mediaSize ?: PrintAttributes.MediaSize.NA_LETTER
            val params = JSONObject().put("paperWidth", media.widthMils / 1000.0)
                .put("paperHeight", media.heightMils / 1000.0).put("printBackground", true)
                .put("preferCSSPageSize", true)
            for (side in listOf("Top", "Bottom", "Left", "Right")) params.put("margin$side", 0)
            send("Page.printToPDF", params).handle { result, error ->
                try {
                    if (error != null) throw error
                    FileOutputStream(destination.fileDescriptor).write(Base64.decode(result.getString("data"), Base64.DEFAULT))
                    destination.close()
                    main.post { callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                } catch (e: Throwable) {
                    main.post { callback.onWriteFailed(e.message ?: e.javaClass.simpleName) }
                }
            }
        }
    }

    /** Keeps the frame that layout gives, as the platform's view does through its provider. */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(Frame::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface Frame {
        @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    /** Paints the part of the page that the canvas shows, at the canvas's own scale. */
    @Implementation
    protected fun onDraw(canvas: Canvas) {
        val shown = Rect()
        if (page == null || !canvas.getClipBounds(shown) || !shown.intersect(0, 0, view.width, view.height)) return
        val m = FloatArray(9).also { @Suppress("DEPRECATION") canvas.matrix.getValues(it) }
        val zoom = abs(m[Matrix.MSCALE_X]).coerceIn(0.1f, 8f)
        val clip = JSONObject().put("x", shown.left / density).put("y", shown.top / density)
            .put("width", shown.width() / density).put("height", shown.height() / density)
            .put("scale", zoom.toDouble())
        val shot = Chromium.call("Page.captureScreenshot", JSONObject().put("format", "png")
            .put("clip", clip).put("captureBeyondViewport", true), session())
        val png = Base64.decode(shot.getString("data"), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return
        canvas.drawBitmap(bitmap, null, shown, Paint(Paint.FILTER_BITMAP_FLAG))
        bitmap.recycle()
    }

    @Implementation
    fun stopLoading() {
        if (page != null) send("Page.stopLoading")
    }

    @Implementation
    override fun destroy() {
        page?.let { Chromium.close(it.first, it.second) }
        page = null
        super.destroy()
    }

    /**
     * Every request reads as a GET without headers, never a redirect and never from a gesture,
     * whatever the page did. The platform reports the request's real method and headers.
     */
    private class Request(private val url: Uri, private val mainFrame: Boolean) : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * The code is always ERROR_UNKNOWN rather than the platform's specific ERROR_ constant for the
     * failure.
     */
    private class Error(private val text: String) : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_UNKNOWN
        override fun getDescription(): CharSequence = text
    }

    companion object {
        /**
         * Both do nothing here. The platform's setDataDirectorySuffix keeps the suffix for
         * WebView's data folder, and it throws once WebView is in use or when the suffix holds a
         * path separator. The platform's enableSlowWholeDocumentDraw makes later views draw the
         * whole document.
         */
        @Implementation @JvmStatic fun setDataDirectorySuffix(suffix: String) {}
        @Implementation @JvmStatic fun enableSlowWholeDocumentDraw() {}
    }
}
