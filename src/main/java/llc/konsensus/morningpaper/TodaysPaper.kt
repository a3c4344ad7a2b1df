/*
 * Stores one edition on disk as a PDF and a JSON facts file under noBackupFilesDir, and runs the
 * registered callbacks after each change. Both write and note rewrite the facts and then notify,
 * while read parses the facts back.
 */
package llc.konsensus.morningpaper

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Today's paper as stored on the device: the PDF edition and a JSON file of
 * facts about it. Both files live in noBackup.
 */
object TodaysPaper {

    fun pdf(context: Context): File = File(context.noBackupFilesDir, "today.pdf")

    private fun facts(context: Context): File = File(context.noBackupFilesDir, "today.json")

    val listeners = mutableListOf<() -> Unit>()

    fun read(context: Context): JSONObject? =
        facts(context).takeIf { it.exists() }?.let {
            // Any read or parse failure, such as a half-written file, yields null, the same as a
            // missing file.
            try { JSONObject(it.readText()) } catch (e: Exception) { null }
        }

    /**
     * Saves the paper. The PDF is written before the facts that describe it,
     * so a crash between the two leaves facts that lag behind rather than
     * facts that lie.
     */
    @Throws(IOException::class)
    fun write(context: Context, facts: JSONObject, pdf: ByteArray?) {
        if (pdf != null) {
            val tmp = File(context.noBackupFilesDir, "today.pdf.tmp")
            tmp.writeBytes(pdf)
            tmp.renameTo(pdf(context))
        }
        facts(context).writeText(facts.toString())
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called.
        listeners.toList().forEach { it() }
    }

    /**
     * Records a print outcome in the facts file and notifies the listeners.
     */
    fun note(context: Context, line: String, ok: Boolean) {
        // Starting from the stored facts keeps every other key, so only printed and printedOk are
        // replaced.
        val cur = read(context) ?: JSONObject()
        cur.put("printed", line).put("printedOk", ok)
        facts(context).writeText(cur.toString())
        listeners.toList().forEach { it() }
    }
}
