/*
 * Stand-in for network service discovery (android.net.nsd.NsdManager), which Robolectric doesn't
 * do: a shadow that keeps, in this process, the services the app registers and those a run
 * announces, finds them for discoverers of their type (also those registered later), and resolves
 * them to the loopback address with their port and TXT attributes. Callbacks come on the main looper.
 */
package stubs.nsd

import android.content.Context
import android.net.nsd.INsdManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(NsdManager::class)
class ShadowNsdManager {
    companion object {
        private class Entry(val name: String, val type: String, val port: Int, val txt: Map<String, String>)

        private val entries = mutableListOf<Entry>()
        private val discovering = mutableMapOf<NsdManager.DiscoveryListener, String>()

        /** A service on this machine, as a run announces it: e.g. ("Office", "_ipp._tcp", 18631, {"rp": "ipp/print"}). */
        @JvmStatic
        fun announce(name: String, type: String, port: Int, txt: Map<String, String> = emptyMap()) =
            add(Entry(name, bare(type), port, txt))

        @Resetter @JvmStatic
        fun reset() = synchronized(entries) { entries.clear(); discovering.clear() }

        private fun bare(type: String) = type.trim('.')

        private fun post(run: () -> Unit) = Handler(Looper.getMainLooper()).post(run)

        private fun found(e: Entry) = NsdServiceInfo().apply { serviceName = e.name; serviceType = e.type + "." }

        private fun add(e: Entry) = synchronized(entries) {
            entries.removeAll { it.name == e.name && it.type == e.type }
            entries += e
            discovering.filterValues { it == e.type }.keys.forEach { l -> post { l.onServiceFound(found(e)) } }
        }
    }

    /**
     * The constructor ignores both its arguments and connects to nothing, unlike Android's, which
     * binds to the system's discovery service.
     */
    @Implementation
    protected fun __constructor__(context: Context, service: INsdManager) {}

    /**
     * The protocol argument is ignored and the info is not checked, where Android throws
     * IllegalArgumentException for a protocol other than PROTOCOL_DNS_SD.
     */
    @Implementation
    protected fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
        add(Entry(info.serviceName, bare(info.serviceType), info.port, info.attributes.mapValues { String(it.value ?: ByteArray(0)) }))
        post { listener.onServiceRegistered(info) }
    }

    @Implementation
    protected fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
        val list = synchronized(entries) {
            require(listener !in discovering) { "listener already in use" }
            discovering[listener] = bare(type)
            entries.filter { it.type == bare(type) }
        }
        post {
            listener.onDiscoveryStarted(type)
            list.forEach { listener.onServiceFound(found(it)) }
        }
    }

    @Implementation
    protected fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val type = synchronized(entries) { discovering.remove(listener) } ?: throw IllegalArgumentException("listener not registered")
        post { listener.onDiscoveryStopped(type) }
    }

    @Implementation
    protected fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val e = synchronized(entries) { entries.find { it.name == info.serviceName && it.type == bare(info.serviceType) } }
        post {
            if (e == null) listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
            else listener.onServiceResolved(NsdServiceInfo().apply {
                serviceName = e.name
                serviceType = "." + e.type
                port = e.port
                val loopback = InetAddress.getByName("127.0.0.1")
                @Suppress("DEPRECATION")
                host = loopback
                hostAddresses = listOf(loopback)
                e.txt.forEach { (k, v) -> setAttribute(k, v) }
            })
        }
    }
}
