/*
 * Carries JSON between Kotlin and the PaperBridge native library as UTF-8 bytes. send stamps each
 * request with a fresh tag, and the answer returns through onEvent under that tag. Requests that
 * the core makes of the host also arrive through onEvent, and are replied to with answer or refuse
 * using the tag the core gave. start loads the library, so it has to run on the main thread before
 * any native call.
 */
package llc.konsensus.morningpaper

import android.os.Looper
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The line into the PaperBridge library.
 *
 * One request line in, one event line out. Events are handed to the
 * [host] on whatever thread the library calls back on.
 */
object CoreBridge {

    @JvmStatic
    private external fun nativeStart(config: ByteArray): Int

    @JvmStatic
    private external fun nativeSend(request: ByteArray, tag: Long)

    @JvmStatic
    private external fun nativeBlob(tag: Long, bytes: ByteArray?, meta: ByteArray)

    /**
     * Set only when nativeStart returns 0, so a failed start can be tried again.
     */
    private var started = false
    /**
     * Atomic, so concurrent senders never share a tag. The first send gets 1.
     */
    private val lastTag = AtomicLong(0)

    /** Where events go. Without a host, events are dropped. */
    @Volatile
    var host: Host? = null

    /**
     * answered receives replies to send. asked receives the core's own requests, each of which
     * needs answer or refuse called with the same tag.
     */
    interface Host {
        fun answered(tag: Long, ok: Boolean, json: JSONObject, blob: ByteArray?)
        fun asked(tag: Long, method: String, params: JSONObject)
        fun logged(line: String)
    }

    /** Start the engine once. Returns 0 on success. */
    fun start(config: JSONObject): Int {
        // Off the main thread, check throws IllegalStateException before anything is loaded.
        check(Looper.myLooper() == Looper.getMainLooper()) { "The engine starts on the main thread." }
        if (started) return 0
        System.loadLibrary("PaperBridge")
        return nativeStart(config.toString().toByteArray(Charsets.UTF_8)).also {
            started = (it == 0)
        }
    }

    /** Ask the engine something, and be told the answer back, later. */
    fun send(method: String, params: JSONObject = JSONObject()): Long {
        val tag = lastTag.incrementAndGet()
        nativeSend(JSONObject().put("method", method).put("params", params)
            .toString().toByteArray(Charsets.UTF_8), tag)
        return tag
    }

    /** Hand the engine something it asked for, with a file if it wants one. */
    fun answer(tag: Long, result: JSONObject, blob: ByteArray? = null) {
        // A reply is {"ok":true,"result":…}, while refuse sends {"ok":false,"error":…} and no
        // blob.
        nativeBlob(tag, blob, JSONObject().put("ok", true).put("result", result).toString().toByteArray(Charsets.UTF_8))
    }

    fun refuse(tag: Long, words: String) {
        nativeBlob(tag, null, JSONObject().put("ok", false).put("error", words).toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * An event from the core, as JSON.
     *
     * An answer carries `answer` (with `ok`), a request from the core
     * carries `ask` (with `method` and `params`), and a log line carries `log`.
     */
    @JvmStatic
    fun onEvent(event: ByteArray, blob: ByteArray?, tag: Long) {
        // Bytes that are not a JSON object throw here, whether or not a host is set.
        val line = JSONObject(String(event, Charsets.UTF_8))
        val h = host ?: return
        // The first key found decides the route, so a line with both "answer" and "ask" is an
        // answer. A line with none of the three keys is ignored.
        when {
            line.has("answer") -> h.answered(tag, line.optBoolean("ok"), line, blob)
            line.has("ask") -> h.asked(tag, line.optString("method"), line.optJSONObject("params") ?: JSONObject())
            line.has("log") -> h.logged(line.optString("log"))
        }
    }
}
