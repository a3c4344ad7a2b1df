/*
 * Stands up a local listener that relays each client connection to a host port and advertises it
 * as an IPP printer. The flag file keeps that port across restarts: start writes it, and resume
 * reads it before binding. resume binds the fixed PORT, starts an accept thread that gives each
 * client its own splice thread, and then registers the service with NSD. The server field stops a
 * second listener from being opened while one is up.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * A stand-in IPP printer, advertised over mDNS, that forwards each connection
 * byte for byte to a port on the emulator's host.
 *
 * Activated only when the proof flag file holds the host port.
 */
object StandInPrinter {

    const val NAME = "MP Stand-in"
    private const val PORT = 8631

    @Volatile private var server: ServerSocket? = null

    private fun flag(c: Context) = File(c.getExternalFilesDir(null), "proof/stand-in.port")

    /** Record the host port in the flag file and bring the printer up. */
    fun start(c: Context, hostPort: Int) {
        val f = flag(c)
        f.parentFile?.mkdirs()
        // This overwrites any earlier port; resume uses whatever the file holds when it runs.
        f.writeText(hostPort.toString())
        resume(c)
    }

    /** Bring the printer up if the flag file names a host port and it is not
     *  already running. */
    fun resume(c: Context) {
        // A missing file, unreadable text or a non-integer returns quietly, with nothing started.
        val hostPort = try {
            flag(c).readText().trim().toInt()
        } catch (e: Exception) {
            return
        }
        // A listener already up keeps the hostPort it captured, so a changed port in the file has
        // no effect until a new listener is made.
        if (server != null) return
        val listener = try {
            // A failed bind returns before server is set, so a later resume can try again.
            ServerSocket(PORT)
        } catch (e: Exception) {
            return
        }
        server = listener

        Thread {
            while (true) {
                val client = try {
                    listener.accept()
                } catch (e: Exception) {
                    // An accept failure ends the loop and no more clients are taken.
                    return@Thread
                }
                Thread { splice(client, hostPort) }.start()
            }
        }.start()

        publish(c)
    }

    /** Copy bytes both ways between the client and the host until both sides end. */
    private fun splice(client: Socket, hostPort: Int) {
        try {
            // If the upstream connect fails, the outer catch closes the client. The host is a
            // setting, by default the emulator's host.
            val upstream = Socket(System.getProperty("morningpaper.standin.host", "10.0.2.2"), hostPort)
            val up = Thread {
                try {
                    client.getInputStream().copyTo(upstream.getOutputStream())
                } catch (e: Exception) {
                }
                // Half-closing upstream lets the host see the end of the request while its reply
                // can still stream back.
                try { upstream.shutdownOutput() } catch (_: Exception) {}
            }.apply { start() }
            try {
                // Host-to-client runs on this thread, and join waits for the other direction
                // before both sockets close.
                upstream.getInputStream().copyTo(client.getOutputStream())
            } catch (e: Exception) {
            }
            // Half-closing the client likewise shows it the end of the reply, so it can close its
            // side and end the other direction.
            try { client.shutdownOutput() } catch (_: Exception) {}
            up.join()
            client.close()
            upstream.close()
        } catch (e: Exception) {
            try { client.close() } catch (_: Exception) {}
        }
    }

    /** Advertise the stand-in where discovery looks for it: `_ipp._tcp`. */
    private fun publish(c: Context) {
        val info = NsdServiceInfo().apply {
            serviceName = NAME
            serviceType = "_ipp._tcp"
            port = PORT
            // In DNS-SD printer records, rp is the resource path a client adds to the printer
            // address, and ty is the name shown to users.
            setAttribute("rp", "ipp/print")
            setAttribute("ty", "Morning Paper stand-in")
        }
        val nsd = c.getSystemService(NsdManager::class.java)
        // All registration outcomes are ignored, so a failed advertisement is silent; it runs once
        // for each listener that resume starts.
        nsd.registerService(
            info,
            NsdManager.PROTOCOL_DNS_SD,
            object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo) {}
                override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
            },
        )
    }
}
