/*
 * The start's stage: the stand-ins that a run of the app needs, started before the app and
 * ended after it, and the start's own steps for them.
 */
package start

import android.app.Application
import java.io.File
import stubs.calendar.CalendarStore
import stubs.nsd.ShadowNsdManager
import stubs.printer.IppPrinter
import stubs.serve.FileServer

object Stage {
    /** The printer stand-in's port (setting stubs.printer.port) and where it keeps its jobs. */
    private val port = System.getProperty("stubs.printer.port", "18631").toInt()
    private lateinit var jobs: File

    /** Starts the stand-ins and points the app's settings at them. */
    fun up(app: Application, out: File) {
        val site = FileServer.start(File("stubs/serve/site"), System.getProperty("stubs.serve.port", "18630").toInt())
        println("serving stubs/serve/site at $site")
        System.setProperty("stubs.hn", "$site/hn")
        System.setProperty("stubs.forecast", "$site/meteo")
        if (System.getProperty("stubs.out") == null) System.setProperty("stubs.out", out.path)
        CalendarStore.register()
        jobs = File(out, "printer")
        printer(true)
        ShadowNsdManager.announce(IppPrinter.NAME, "_ipp._tcp", port)
        ShadowNsdManager.announce("Harbour Secure Printer", "_ipps._tcp", port + 1)
    }

    private fun printer(on: Boolean) {
        if (on) println("printer stand-in: ${IppPrinter.start(port, jobs)}, jobs in $jobs")
        else { IppPrinter.stop(); println("printer stand-in stopped") }
    }

    /** A step that is not the user's or the system's: the stand-ins' own (printer=stop|start). */
    fun step(verb: String, arg: String) {
        if (verb == "printer") printer(arg != "stop") else println("unknown step: $verb")
    }

    fun down() {
        IppPrinter.stop()
    }
}
