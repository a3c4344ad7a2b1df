/*
 * Finds IPP and IPPS printers with NsdManager, resolves each found service one at a time, and
 * reports the whole accumulated list after every resolve or loss. Discovery and resolve callbacks
 * only post work to the main looper, so the queue, the busy flag and the results map are read and
 * written on the main thread alone. start registers one listener per service type, and stop
 * unregisters them. Each report is a fresh copy of the results in insertion order.
 */
package llc.konsensus.morningpaper

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address

/**
 * Discovers print destinations via mDNS (`_ipp._tcp` / `_ipps._tcp`),
 * streaming partial results as services resolve. Both plaintext and secure
 * printers are reported; only a plaintext one with a usable address gets a
 * `uri`.
 */
class PrinterFinder(context: Context, private val found: (List<Found>) -> Unit) {

    /**
     * [uri] is `null` for secure printers and for those without a usable
     * address.
     */
    data class Found(val name: String, val uri: String?, val secure: Boolean, val uuid: String?)

    private val nsd = context.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * An IPP and an IPPS service with the same name share one entry, and the later resolve wins.
     * Re-putting a key keeps its original position in the list.
     */
    private val results = LinkedHashMap<String, Found>() // keyed by service name
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    // Services waiting to be resolved, one at a time. The queue is touched
    // only on the main thread.
    private val resolving = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolveService call is outstanding, so at most one resolve runs at a time.
     */
    private var busy = false

    /** Starts discovery of IPP and IPPS services. */
    fun start() {
        for (type in listOf("_ipp._tcp", "_ipps._tcp")) {
            // Each type gets its own listener object, kept in listeners so stop can unregister
            // every one.
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceFound(info: NsdServiceInfo) {
                    // Posting keeps queue access on the main thread, whatever thread delivers the
                    // callback.
                    main.post {
                        resolving.addLast(info)
                        next()
                    }
                }
                override fun onServiceLost(info: NsdServiceInfo) {
                    main.post {
                        // A service that never resolved is not in the map, but the list is still
                        // reported unchanged.
                        results.remove(info.serviceName)
                        found(results.values.toList())
                    }
                }
            }
            listeners += listener
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    fun stop() {
        for (l in listeners) {
            // Exceptions are swallowed so that one failed unregister does not stop the remaining
            // listeners from being unregistered.
            try {
                nsd.stopServiceDiscovery(l)
            } catch (e: Exception) {
            }
        }
        listeners.clear()
    }

    /** Resolves one queued service at a time, on the main thread. */
    private fun next() {
        if (busy) return
        // An empty queue ends the chain; a later find restarts it.
        val info = resolving.removeFirstOrNull() ?: return
        busy = true
        @Suppress("DEPRECATION")
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                main.post {
                    // A failed service is dropped without a report, and the queue moves on.
                    busy = false
                    next()
                }
            }

            override fun onServiceResolved(s: NsdServiceInfo) {
                main.post {
                    busy = false
                    val secure = s.serviceType.contains("_ipps")
                    // The `rp` TXT attribute is the resource path, with `ipp/print` as the
                    // default.
                    val rp = s.attributes["rp"]?.let { String(it) } ?: "ipp/print"
                    val uuid = s.attributes["UUID"]?.let { String(it) }
                    // From API 34 all addresses are available; before that, only the single
                    // resolved host is used.
                    val hosts = if (Build.VERSION.SDK_INT >= 34) {
                        s.hostAddresses
                    } else {
                        listOfNotNull(@Suppress("DEPRECATION") s.host)
                    }
                    // IPv4 is preferred. Otherwise the first non-link-local address is bracketed
                    // for the URI, with any `%` zone suffix cut off.
                    val host = hosts.firstOrNull { it is Inet4Address }?.hostAddress
                        ?: hosts.firstOrNull { !it.isLinkLocalAddress }
                            ?.let { "[${it.hostAddress?.substringBefore('%')}]" }
                    val uri = if (secure || host == null) null else "ipp://$host:${s.port}/${rp.trimStart('/')}"
                    results[s.serviceName] = Found(s.serviceName, uri, secure, uuid)
                    found(results.values.toList())
                    next() // and the next one
                }
            }
        })
    }
}
