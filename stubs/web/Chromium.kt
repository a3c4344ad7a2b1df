/*
 * Stand-in: Debian's headless Chromium, which the WebView shadow hands on to. One browser per
 * process, started on first use on a free loopback port and ended with the process; one DevTools
 * WebSocket (the JDK's java.net.http) carries every page's session.
 */
package stubs.web

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object Chromium {
    /** Events run here, off the socket's thread, so a handler may wait for the main looper. */
    val events = Executors.newCachedThreadPool { Thread(it, "chromium-events").apply { isDaemon = true } }
    private val ids = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    private val sessions = ConcurrentHashMap<String, (String, JSONObject) -> Unit>()
    private val socket: WebSocket by lazy { open() }

    private fun open(): WebSocket {
        val profile = Files.createTempDirectory("mp-chromium").toFile()
        val process = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
            "--no-first-run", "--hide-scrollbars", "--mute-audio", "--remote-debugging-port=0",
            "--remote-allow-origins=*", "--user-data-dir=$profile", "about:blank")
            .redirectErrorStream(true).redirectOutput(File(profile, "chromium.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            profile.deleteRecursively()
        })
        // Chromium writes its port and the browser's path here once it listens.
        val port = File(profile, "DevToolsActivePort")
        val deadline = System.currentTimeMillis() + 30_000
        while (port.readLinesOrNull()?.size != 2) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "Chromium did not start" }
            Thread.sleep(50)
        }
        val (number, path) = port.readLines()
        return HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:$number$path"), Listener).get(30, TimeUnit.SECONDS)
    }

    private fun File.readLinesOrNull(): List<String>? = if (isFile) readLines().filter { it.isNotEmpty() } else null

    private object Listener : WebSocket.Listener {
        private val text = StringBuilder()
        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val message = JSONObject(text.toString())
                text.setLength(0)
                if (message.has("id")) {
                    val answer = pending.remove(message.getInt("id"))
                    val error = message.optJSONObject("error")
                    if (error != null) answer?.completeExceptionally(RuntimeException(error.optString("message")))
                    else answer?.complete(message.optJSONObject("result") ?: JSONObject())
                } else {
                    val handler = sessions[message.optString("sessionId")]
                    if (handler != null) events.execute {
                        handler(message.getString("method"), message.optJSONObject("params") ?: JSONObject())
                    }
                }
            }
            ws.request(1)
            return null
        }
    }

    /** Sends one command, to the browser or to a page's session; the result comes back by id. */
    fun send(method: String, params: JSONObject = JSONObject(), session: String? = null): CompletableFuture<JSONObject> {
        val id = ids.incrementAndGet()
        val answer = CompletableFuture<JSONObject>()
        pending[id] = answer
        val message = JSONObject().put("id", id).put("method", method).put("params", params)
        if (session != null) message.put("sessionId", session)
        // The socket takes one message at a time, in the order the commands were given.
        synchronized(this) { socket.sendText(message.toString(), true).join() }
        return answer
    }

    fun call(method: String, params: JSONObject = JSONObject(), session: String? = null): JSONObject =
        send(method, params, session).get(60, TimeUnit.SECONDS)

    /** A new blank page and its session; handler gets the session's events. */
    fun page(handler: (String, JSONObject) -> Unit): Pair<String, String> {
        val target = call("Target.createTarget", JSONObject().put("url", "about:blank")).getString("targetId")
        val session = call("Target.attachToTarget",
            JSONObject().put("targetId", target).put("flatten", true)).getString("sessionId")
        sessions[session] = handler
        return target to session
    }

    fun close(target: String, session: String) {
        sessions.remove(session)
        send("Target.closeTarget", JSONObject().put("targetId", target))
    }
}
