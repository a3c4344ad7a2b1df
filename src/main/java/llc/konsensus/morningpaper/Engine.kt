/*
 * Acts as the single CoreBridge host. It unpacks resources on a worker thread, then on the main
 * thread creates Press and Calendars, registers itself and starts the core, telling every waiting
 * caller the outcome. call keeps each callback under the tag from send until answered delivers the
 * reply. The core's requests are routed by method name: "pages." to Pages, "network.cleartext"
 * answered here, "calendar." to Calendars, and everything else to Press.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.NetworkSecurityPolicy
import android.util.Log
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The one engine in this process, shared by every activity.
 *
 * It is started once; callers that arrive while it is starting are told
 * when it has.
 */
object Engine : CoreBridge.Host {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Each callback is removed when its answer arrives, so it runs at most once. An answer with an
     * unknown tag is dropped.
     */
    private val answers = HashMap<Long, (ok: Boolean, result: JSONObject, blob: ByteArray?) -> Unit>()
    private var started = false
    /**
     * Non-null only while a start is under way, and it holds every done waiting on it.
     */
    private var starting: MutableList<(String?) -> Unit>? = null

    private var press: Press? = null
    private var calendars: Calendars? = null
    private val pages = Pages()

    /** Start the engine if it is not, or say it already is. */
    fun start(context: Context, done: (problem: String?) -> Unit) {
        val app = context.applicationContext
        // When the engine has already started, done runs at once on the caller's thread.
        if (started) return done(null)

        // A caller arriving while the resources unpack waits for the same start.
        starting?.let {
            it.add(done)
            return
        }
        starting = mutableListOf(done)

        // Unpacking copies files, so it runs off the main thread, on a worker that ends after it.
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            val resources = EngineFiles.unpack(app)

            // This goes back to the main thread because CoreBridge.start demands it. Press and
            // Calendars exist before the host is set and the core starts, so early requests find
            // them.
            main.post {
                press = Press(app)
                calendars = Calendars(app)
                CoreBridge.host = this

                val rc = CoreBridge.start(
                    JSONObject()
                        // Kept out of backup.
                        .put("root", File(app.noBackupFilesDir, "Morning Paper").path)
                        .put("resources", resources.path)
                        .put("temp", File(app.cacheDir, "engine").path)
                        .put("debug", BuildConfig.DEBUG),
                )
                // On failure, started stays false and starting is cleared below, so a later start
                // unpacks and tries again.
                started = (rc == 0)
                // Each waiter gets null, or for rc 3 the message "the engine did not start (3).".
                starting?.forEach { it(if (started) null else "the engine did not start ($rc).") }
                starting = null
            }
        }
        worker.shutdown()
    }

    /** Ask the engine something; be called back with its answer. */
    fun call(
        method: String,
        params: JSONObject,
        done: (ok: Boolean, result: JSONObject, blob: ByteArray?) -> Unit,
    ) {
        answers[CoreBridge.send(method, params)] = done
    }

    override fun answered(tag: Long, ok: Boolean, json: JSONObject, blob: ByteArray?) {
        answers.remove(tag)?.invoke(ok, json, blob)
    }

    override fun asked(tag: Long, method: String, params: JSONObject) {
        // Checks run in order, and anything matching none of them falls through to Press.
        if (method.startsWith("pages.")) {
            pages.asked(tag, method, params)
            return
        }

        // Whether cleartext traffic to the host is permitted, as the
        // network security policy decides it.
        if (method == "network.cleartext") {
            val host = params.optString("host")
            // An empty host is not permitted, and the policy is not asked about it.
            val permitted = host.isNotEmpty() &&
                NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host)
            CoreBridge.answer(tag, JSONObject().put("permitted", permitted))
            return
        }

        if (method.startsWith("calendar.")) {
            (calendars ?: run { CoreBridge.refuse(tag, "Not ready."); return }).asked(tag, method, params)
            return
        }

        // Unknown methods also reach Press, which decides whether to answer or refuse them.
        val p = press
        if (p == null) {
            CoreBridge.refuse(tag, "The press is not ready.")
            return
        }
        p.asked(tag, method, params)
    }

    /** The library's own log, shown only in debug builds. */
    override fun logged(line: String) {
        if (BuildConfig.DEBUG) Log.d("MorningPaper", line)
    }
}
