/*
 * Holds one volatile, nullable listener slot through which the proof build receives step marks,
 * columns reports and service run requests.
 */
package llc.konsensus.morningpaper

import android.content.Intent
import org.json.JSONObject

/**
 * The proof build's test surface.
 */
internal object ProofHooks {
    interface Listener {
        fun mark(step: String)
        fun columns(json: JSONObject)
        fun run(service: PressService, intent: Intent, done: () -> Unit)
    }

    /** The single armed listener, or null. */
    @Volatile
    var on: Listener? = null
}
