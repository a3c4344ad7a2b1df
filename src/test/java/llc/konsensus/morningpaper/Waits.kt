package llc.konsensus.morningpaper

import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock keeping pace, until [done] says so. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); Thread.sleep(5) }
    assertTrue("no answer in time", done())
}

/** Starts the engine as the app does, and waits until it has. */
fun started() {
    var started = false
    Engine.start(RuntimeEnvironment.getApplication()) { assertEquals(null, it); started = true }
    until { started }
}

/** Starts the engine as the app does and answers one of its methods. */
fun call(method: String, params: JSONObject): Pair<Boolean, JSONObject> {
    started()
    var answer: Pair<Boolean, JSONObject>? = null
    Engine.call(method, params) { ok, json, _ -> answer = ok to json }
    until { answer != null }
    return answer!!
}
