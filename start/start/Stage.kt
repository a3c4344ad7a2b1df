/*
 * The start's stage: the stand-ins that a run of the app needs, started before the app and
 * ended after it, and the start's own steps for them.
 */
package start

import android.app.Application
import java.io.File

object Stage {
    /** Starts the stand-ins and points the app's settings at them. */
    fun up(app: Application, out: File) {
    }

    /** A step that is not the user's or the system's: the stand-ins' own. */
    fun step(verb: String, arg: String) {
        println("unknown step: $verb")
    }

    /** Whether a stand-in is still at work for the app. */
    fun busy(): Boolean = false

    fun down() {
    }
}
