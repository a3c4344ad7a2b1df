/*
 * The start: runs the app under Robolectric as Android would, and plays the system and the user.
 * It is not a test. `mvn -q -Pstart verify -Dstart.args="..."` (see README) runs main, which runs
 * StartRun inside Robolectric's sandbox, with the steps in the system property start.steps.
 */
package start

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import llc.konsensus.morningpaper.proofDir
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

fun main(args: Array<String>) {
    // The arguments are joined into one line; words() splits it again inside the sandbox, where
    // quoted parts stay together.
    System.setProperty("start.steps", args.joinToString(" "))
    // StandInPrinter relays to this machine, not to the emulator's host.
    System.setProperty("morningpaper.standin.host", "127.0.0.1")
    // Runs only StartRun.run through JUnit, so Robolectric's runner sets up the sandbox; any
    // failure's trace is printed and the exit code is 1.
    val result = JUnitCore().run(Request.method(StartRun::class.java, "run"))
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** Splits a command line into words, keeping quoted parts together. */
fun words(line: String): List<String> {
    val out = mutableListOf<String>()
    val word = StringBuilder()
    var quote: Char? = null
    // any records that a quote opened in the current word, so an empty quoted string such as ''
    // still yields an empty word.
    var any = false
    for (c in line) {
        when {
            // Only the quote character that opened closes it; the other kind inside is kept as a
            // plain character.
            quote != null && c == quote -> quote = null
            quote != null -> word.append(c)
            c == '\'' || c == '"' -> { quote = c; any = true }
            // Whitespace ends a word only outside quotes: tap='Save all' wait gives "tap=Save all"
            // and "wait".
            c.isWhitespace() -> { if (any || word.isNotEmpty()) out += word.toString(); word.clear(); any = false }
            else -> word.append(c)
        }
    }
    // Flushes the last word, which has no whitespace after it.
    if (any || word.isNotEmpty()) out += word.toString()
    return out
}

/**
 * A single Robolectric test that plays a whole run of the app on a 411 by 891 dp hdpi screen, with
 * native graphics so screenshots draw real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    /**
     * Output goes to target/start unless stubs.out names another folder.
     */
    private val out = File(System.getProperty("stubs.out", "target/start")).absoluteFile
    private lateinit var app: Application
    /**
     * screens is the back stack, with the top screen last.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * One controller per service class, so a second start reaches the running instance.
     */
    private val services = HashMap<Class<*>, ServiceController<out android.app.Service>>()
    /**
     * shot numbers each report and its screenshot file.
     */
    private var shot = 0

    @Test
    fun run() {
        out.mkdirs()
        app = RuntimeEnvironment.getApplication()
        val steps = words(System.getProperty("start.steps", ""))
        // Only the first activity= step picks the opening screen; without one the launcher's
        // intent is used.
        val intent = launch(steps.firstOrNull { it.startsWith("activity=") }?.substringAfter("="))
        // Extras and copies are applied before Stage.up and before the first screen opens, so the
        // app sees them from its start.
        for (step in steps.filter { it.startsWith("extra:") }) extra(intent, step.removePrefix("extra:"))
        for (step in steps.filter { it.startsWith("copy:") }) {
            // copy:to=from copies the file at from to the path to inside the proof directory,
            // creating its folders.
            val (to, from) = step.removePrefix("copy:").split("=", limit = 2)
            File(proofDir(app), to).also { it.parentFile.mkdirs() }
                .writeBytes(File(from).readBytes())
        }
        Stage.up(app, out)
        open(intent)
        idle()
        report("start")
        // All other steps run in the given order, each followed by idle and a report.
        for (step in steps.filter { !it.startsWith("activity=") && !it.startsWith("extra:") && !it.startsWith("copy:") }) {
            // Only the first '=' splits: type=Name=Robin gives verb type and argument Name=Robin,
            // which type splits again into label Name and text Robin; a step without '=' has an
            // empty argument.
            val (verb, arg) = if ('=' in step) step.substringBefore('=') to step.substringAfter('=') else step to ""
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                "grant", "deny" -> when {
                    // grant or deny with no argument answers the last permission prompt; with a
                    // permission name it sets that permission directly.
                    arg.isEmpty() -> answerPermissions(verb == "grant")
                    verb == "grant" -> shadowOf(app).grantPermissions(arg)
                    else -> shadowOf(app).denyPermissions(arg)
                }
                "alarms" -> exactAlarms(arg != "deny")
                "pick" -> pick(arg)
                "fire" -> fire()
                "back" -> top()?.let { it.get().onBackPressed() }
                "open" -> arg.split(Regex(",(?=[A-Za-z][\\w:]*=)")).let { parts ->
                    open(launch(parts[0].ifEmpty { null }).also { i -> parts.drop(1).forEach { extra(i, it) } }) }
                "wait" -> idle(arg.toLongOrNull() ?: 120_000)
                else -> Stage.step(verb, arg)
            }
            idle()
            report(step)
        }
        // Any proof output is copied into out/proof once all steps have run.
        val proof = File(proofDir(app), "out")
        if (proof.isDirectory) {
            proof.copyRecursively(File(out, "proof"), overwrite = true)
            println("proof output: ${File(out, "proof")}")
        }
        Stage.down()
    }

    /** The launcher's intent, or one for the named activity. */
    private fun launch(name: String?): Intent =
        if (name == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if ('.' in name) name else "${app.packageName}.$name")

    private fun extra(intent: Intent, spec: String) {
        val key = spec.substringBefore('=')
        val value = spec.substringAfter('=')
        // A key's suffix picks the type: count:i=3 puts the Int 3 under count; a key without ':'
        // puts the value as a String.
        when (key.substringAfter(':', "")) {
            "d" -> intent.putExtra(key.substringBefore(':'), value.toDouble())
            "i" -> intent.putExtra(key.substringBefore(':'), value.toInt())
            "l" -> intent.putExtra(key.substringBefore(':'), value.toLong())
            "b" -> intent.putExtra(key.substringBefore(':'), value.toBoolean())
            else -> intent.putExtra(key, value)
        }
    }

    private fun top(): ActivityController<out Activity>? = screens.lastOrNull()

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // The intent must name a component; the screen below is paused and stopped as when another
        // screen covers it.
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        top()?.let { it.pause(); it.stop() }
        screens += Robolectric.buildActivity(cls, intent).setup()
    }

    /** Plays the system for what the app asked of it, until nothing is left to do. */
    private fun system(): Boolean {
        // busy reports whether anything changed in this pass, which idle uses to decide it is not
        // yet quiet.
        var busy = false
        // Iterates over a copy because finishing screens are removed; the screen below is
        // restarted and resumed unless it is finishing too.
        for (c in screens.toList()) if (c.get().isFinishing) {
            busy = true
            screens.remove(c)
            c.pause().stop().destroy()
            top()?.let { if (!it.get().isFinishing) it.restart().resume() }
        }
        val shadow = shadowOf(app)
        while (true) {
            val next = shadow.nextStartedActivity ?: break
            busy = true
            when {
                // Activities of this app open as new screens; any other, such as a settings
                // screen, is only printed.
                next.component?.packageName == app.packageName -> open(next)
                else -> println("system screen: ${next.action} ${next.data ?: ""}")
            }
        }
        while (true) {
            val next = shadow.nextStartedService ?: break
            busy = true
            val cls = Class.forName(next.component!!.className)
            val running = services[cls]
            // A start for a service already running is delivered to it as a further start command.
            if (running != null) running.withIntent(next).startCommand(0, 1)
            else @Suppress("UNCHECKED_CAST") services[cls] =
                Robolectric.buildService(cls as Class<android.app.Service>, next).create().startCommand(0, 1)
        }
        // Services that stopped themselves are destroyed and dropped, so idle can see that no
        // service is running.
        for ((cls, c) in services.toList()) if (shadowOf(c.get()).isStoppedBySelf) {
            services.remove(cls); c.destroy(); busy = true
        }
        return busy
    }

    /**
     * Runs the main looper and the system until both are quiet for a while: nothing due on the
     * looper within ten seconds of its clock, and no service of the app running.
     */
    private fun idle(limit: Long = 120_000) {
        val end = System.currentTimeMillis() + limit
        var quiet = 0
        // quiet counts calm rounds in a row; thirty of them end the wait, as does the time limit.
        while (System.currentTimeMillis() < end && quiet < 30) {
            val looper = shadowOf(Looper.getMainLooper())
            // Each round advances the main looper's clock by 100 ms and runs what falls due.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            val busy = system()
            val next = looper.nextScheduledTaskTime.toMillis()
            // A next task time of zero or less counts as nothing scheduled; a task due within ten
            // seconds of the looper's clock counts as busy.
            val due = next > 0 && next - SystemClock.uptimeMillis() < 10_000
            // Any running service also resets the count, so the wait lasts until every service has
            // stopped or the limit runs out.
            quiet = if (busy || due || services.isNotEmpty()) 0 else quiet + 1
            Thread.sleep(50)
        }
    }

    // --- the user's fingers -------------------------------------------------

    private fun roots(): List<View> {
        // Showing dialogs come after the top screen, so the dialogs are always last.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return listOfNotNull(top()?.get()?.window?.decorView) + dialogs
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun tap(text: String) {
        // Searches from the last root back, so dialogs, which sit above the screen, are searched
        // before it.
        for (root in roots().reversed()) {
            // An exact text match is preferred, then one that contains the text; within each, the
            // last match in tree order wins.
            val hit = all(root).lastOrNull { it is TextView && it.isShown && it.text.toString() == text }
                ?: all(root).lastOrNull { it is TextView && it.isShown && it.text.toString().contains(text) }
            if (hit != null) {
                var v: View = hit
                // Climbs to the nearest clickable ancestor, but stops at a list row so the list
                // gets an item click instead.
                while (!v.isClickable && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
                if (v.parent is AdapterView<*>) item(v.parent as AdapterView<*>, v) else v.performClick()
                return
            }
            // When no visible text matches, list adapters are searched by each item's toString,
            // which also finds rows that are not laid out.
            for (list in all(root).filterIsInstance<ListView>()) {
                val adapter = list.adapter ?: continue
                val at = (0 until adapter.count).firstOrNull { adapter.getItem(it).toString().contains(text) } ?: continue
                list.performItemClick(adapter.getView(at, null, list), at, adapter.getItemId(at))
                return
            }
        }
        println("not found: $text")
    }

    private fun item(list: AdapterView<*>, v: View) {
        val at = list.getPositionForView(v)
        list.performItemClick(v, at, list.adapter.getItemId(at))
    }

    private fun type(label: String, text: String) {
        for (root in roots().reversed()) {
            val views = all(root)
            // The field is found by its hint, or else as the first EditText after a plain label
            // with exactly that text, in tree order.
            val field = views.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
                ?: views.indexOfFirst { it is TextView && it !is EditText && it.text.toString() == label }
                    .takeIf { it >= 0 }?.let { at -> views.drop(at).firstOrNull { it is EditText } as EditText? }
            if (field != null) { field.setText(text); return }
        }
        println("no field: $label")
    }

    // --- the system's screens -----------------------------------------------

    private fun answerPermissions(grant: Boolean) {
        val activity = top()?.get() ?: return
        // Answers the last request Robolectric recorded: every permission asked is granted or
        // denied, and the activity receives the same result for each.
        val asked = shadowOf(activity).lastRequestedPermission ?: return println("no permission prompt")
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        else shadowOf(app).denyPermissions(*asked.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
    }

    private fun exactAlarms(allow: Boolean) {
        ShadowAlarmManager.setCanScheduleExactAlarms(allow)
        // After the exact-alarm setting changes, the top screen is cycled through stop and resume
        // so it can check again.
        top()?.let { it.pause().stop().restart().resume() }
    }

    private fun pick(path: String) {
        val activity = top()?.get() ?: return
        // Answers the last activity started for a result with RESULT_OK and a file URI for the
        // given path.
        val asked = shadowOf(activity).nextStartedActivityForResult ?: return println("no picker open")
        val data = Intent().setData(Uri.fromFile(File(path).absoluteFile))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    private fun fire() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires a copy of the list, so firing does not change the list being walked.
        val alarms = am.scheduledAlarms.toList()
        if (alarms.isEmpty()) println("no alarms set")
        for (alarm in alarms) {
            // Instant prints the trigger time in UTC.
            println("alarm fired: set for ${java.time.Instant.ofEpochMilli(alarm.triggerAtTime)}")
            am.fireAlarm(alarm)
        }
    }

    // --- what the screen shows ----------------------------------------------

    private fun report(step: String) {
        // shot is increased before use, so the first report, named start, is number 1.
        println("== ${++shot}. $step")
        val top = top()?.get()
        println("screen: ${top?.javaClass?.simpleName ?: "none"}")
        for (root in roots()) for (v in all(root)) if (v is TextView && v.isShown) {
            // An empty field prints its hint in brackets instead.
            val text = v.text.toString().ifEmpty { v.hint?.toString()?.let { "[$it]" } ?: "" }
            if (text.isNotBlank()) println("  " + text.replace("\n", " / "))
        }
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in notes) println("  notification: ${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text") ?: ""}")
        val root = top?.window?.decorView ?: return
        // Sizes are kept at least 1, as a bitmap cannot have a zero dimension.
        val w = root.rootView.width.coerceAtLeast(1)
        val h = root.rootView.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.rootView.draw(canvas)
        // The roots after the first are the dialogs; each is drawn centred over a black wash with
        // alpha 0x66, about 40 percent.
        for (d in roots().drop(1)) {
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate(((w - d.width) / 2).toFloat(), ((h - d.height) / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        // Names the file by a two-digit shot number and the step with each run of other characters
        // turned into a dash, cut to 40: step tap=Save all as shot 3 gives 03-tap-Save-all.png.
        val file = File(out, "%02d-%s.png".format(shot, step.replace(Regex("[^A-Za-z0-9]+"), "-").take(40)))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
