/*
 * Checks that launching the app in a fresh state makes MainActivity start FirstRunActivity and
 * finish itself, and that the first-run screen then shows its title string, found by collecting
 * the text of every TextView in its view tree.
 */
package llc.konsensus.morningpaper

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherSendsANewReaderToFirstRun() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // nextStartedActivity returns the intent MainActivity started during setup; it is handed
        // to FirstRunActivity so that screen gets the same extras.
        val next: Intent = shadowOf(app).nextStartedActivity
        assertEquals(FirstRunActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val first = Robolectric.buildActivity(FirstRunActivity::class.java, next).setup().get()
        // Walks the tree recursively: a TextView gives its text, a group gives its children's
        // texts, any other view gives nothing.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        assertTrue(app.getString(R.string.first_title) in texts(first.window.decorView))
    }
}
