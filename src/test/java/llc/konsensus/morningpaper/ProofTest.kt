/*
 * Checks ProofActivity's default batch: one layout request is written into the proof directory's
 * in folder, the activity is started, and the service it starts is built and given a start command
 * by hand, since Robolectric does not run started services on its own. The test then waits for
 * out/done.txt and checks the record and PDFs written under out/blink.
 */
package llc.konsensus.morningpaper

import android.app.Service
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ProofActivity's default mode: the batch of layout requests through PressService and ProofRunner. */
@RunWith(RobolectricTestRunner::class)
class ProofTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun layoutsModeWritesEachRequestsRecordAndDone() {
        val dir = proofDir(app)
        File(dir, "in").mkdirs()
        // The request holds a title, a reader, a day and one section with a single item, enough
        // for a layout with columns.
        File(dir, "in/harbour.json").writeText(JSONObject().put("title", "Morning Paper").put("reader", "Robin")
            .put("day", "2026-06-09").put("sections", JSONArray().put(JSONObject().put("name", "Courier").put("ok", true)
                .put("items", JSONArray().put(JSONObject().put("title", "Ferry times").put("text", "The ferry runs late."))))).toString())
        Robolectric.buildActivity(ProofActivity::class.java).setup()
        // nextStartedService returns the intent ProofActivity started; its service class is loaded
        // by name.
        val started = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().startCommand(0, 1)
        // The record and the PDFs are read only after done.txt has appeared.
        until { File(dir, "out/done.txt").exists() }
        val record = JSONObject(File(dir, "out/blink/harbour.json").readText())
        assertTrue(record.toString(), record.getBoolean("ok") && record.getJSONArray("columns").length() > 0)
        // Only sizes and existence are checked: the request's PDF must not be empty and
        // p5-pdfdocument.pdf must exist.
        assertTrue(File(dir, "out/blink/harbour.pdf").length() > 0 && File(dir, "out/blink/p5-pdfdocument.pdf").exists())
    }
}
