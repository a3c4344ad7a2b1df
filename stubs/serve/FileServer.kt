/*
 * Stand-in for the outside web services the core reads (feeds, the Hacker News API, the weather
 * forecast): a small HTTP server on 127.0.0.1 that serves the files of one folder, ignoring any
 * query string. A missing file answers 404.
 */
package stubs.serve

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object FileServer {
    /** Serves [folder] on [port] (0: a free one); returns the base address, without a trailing slash. */
    fun start(folder: File, port: Int = 0): String {
        val base = folder.canonicalFile
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { x ->
            val file = File(base, x.requestURI.path.trimStart('/')).canonicalFile
            val ok = file.isFile && file.path.startsWith(base.path + File.separator)
            val body = if (ok) file.readBytes() else "Not found".toByteArray()
            x.responseHeaders.add("Content-Type", when (file.extension) {
                "json" -> "application/json"; "rss", "xml" -> "application/rss+xml"; "atom" -> "application/atom+xml"
                else -> if (ok && file.name == "forecast") "application/json" else "text/plain"
            })
            x.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }
}
