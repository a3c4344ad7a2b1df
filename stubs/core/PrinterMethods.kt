/*
 * Temporary stand-in for the core's printer methods (the printer helper replaces this file).
 */
package stubs.core

import java.io.File
import org.json.JSONObject

object PrinterMethods {
    fun handle(root: File, method: String, params: JSONObject, ask: Ask): JSONObject = throw Refused("No printer methods yet.")
}
