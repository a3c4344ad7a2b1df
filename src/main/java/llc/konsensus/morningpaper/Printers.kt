/*
 * Shows a dialog listing printers as they are discovered and, on a tap, asks the engine to lock
 * the chosen printer. The finder callback refills the adapter and the seen list in the same order,
 * so the tapped index picks the right entry. Closing the dialog stops discovery. lock then saves
 * the name and shows the engine's reply.
 */
package llc.konsensus.morningpaper

import android.app.Activity
import android.app.AlertDialog
import android.widget.ArrayAdapter
import org.json.JSONObject

/**
 * Printer chooser flow: discover printers, list them in a dismissable dialog
 * and lock the selected plaintext printer through the engine. Callers refresh
 * their own UI through `changed`.
 */
object Printers {
    fun choose(a: Activity, changed: () -> Unit) {
        val names = ArrayAdapter<String>(a, android.R.layout.simple_list_item_1)
        // Mirrors the adapter's order so that `which` indexes the same printer.
        var seen: List<PrinterFinder.Found> = emptyList()
        val finder = PrinterFinder(a) { printers ->
            seen = printers
            names.clear()
            names.addAll(printers.map {
                if (it.secure) a.getString(R.string.secure_printer, it.name) else it.name
            })
        }
        val dialog = AlertDialog.Builder(a)
            .setTitle(R.string.choose_printer_title)
            .setAdapter(names) { _, which ->
                val p = seen.getOrNull(which) ?: return@setAdapter
                // Tapping an adapter item also dismisses the dialog, which stops the finder.
                lock(a, p, changed)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { finder.stop() }
            .create()
        dialog.show()
        // Discovery starts after the dialog is shown. Callbacks arrive on the main thread, so the
        // adapter is changed directly.
        finder.start()
    }

    private fun lock(a: Activity, p: PrinterFinder.Found, changed: () -> Unit) {
        val uri = p.uri
        if (uri == null) {
            // No printable URI (secure printer or no usable address).
            AlertDialog.Builder(a).setMessage(R.string.secure_not_yet)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        Engine.start(a) { err ->
            if (err != null) {
                AlertDialog.Builder(a).setMessage(err)
                    .setPositiveButton(android.R.string.ok, null).show()
                return@start
            }
            val args = JSONObject().put("uri", uri)
            Engine.call("printer.lock", args) { ok, v, _ ->
                val result = v.optJSONObject("result")
                if (ok && result != null) {
                    // The name is saved only when the call succeeded and returned a result object.
                    PaperSettings.setPrinter(a, result.optString("name"))
                }
                // On success this is the result's `words`, or empty if there is no result. On
                // failure it is the `error` field.
                val message = if (ok) result?.optString("words") ?: "" else v.optString("error")
                AlertDialog.Builder(a).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show()
                // Runs after every engine reply, whether or not the lock succeeded.
                changed()
            }
        }
    }
}
