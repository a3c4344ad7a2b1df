/*
 * Temporary stand-in for the core's layout (the layout helper replaces this file).
 */
package stubs.core

import java.io.File
import org.json.JSONObject

object Layout {
    fun paper(content: JSONObject, resources: File, ask: Ask): Pair<JSONObject, ByteArray> = throw Refused("No layout yet.")
}
