/*
 * Builds a settings screen from a setup JSON object and a list of looks, both loaded through
 * ReaderSetup, along with values kept locally in PaperSettings. Every change takes one of two
 * paths. Printer and schedule values are written to PaperSettings at once. Look and source edits
 * change the setup object in place and then call save. A save always reloads, and the reload
 * redraws the whole screen. So the screen always shows what was stored, not the edit the user just
 * made.
 */
package llc.konsensus.morningpaper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Printing, schedule, look and sources. */
class SettingsActivity : Activity() {

    /**
     * Stays null until the first load finishes, and save does nothing while it is null. All edits
     * change this same object before it is saved.
     */
    private var setup: JSONObject? = null
    /**
     * Each entry is read for an id, a label and an allowed flag; radio button ids come from the
     * entry's position here.
     */
    private var looks = JSONArray()
    private lateinit var column: LinearLayout
    private lateinit var foot: TextView
    private var quiet = false // suppress change callbacks while drawing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@SettingsActivity, 32), Ui.dp(this@SettingsActivity, 16), Ui.dp(this@SettingsActivity, 32), Ui.dp(this@SettingsActivity, 16))
        }
        foot = Ui.pencil(this).apply {
            setPadding(Ui.dp(this@SettingsActivity, 32), Ui.dp(this@SettingsActivity, 10), Ui.dp(this@SettingsActivity, 24), Ui.dp(this@SettingsActivity, 10))
            setBackgroundColor(getColor(R.color.paper))
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.desk)) }
        // The scroll area has height 0 with weight 1, so it fills whatever space the footer, kept
        // at its wrapped height, leaves below it.
        root.addView(ScrollView(this).apply { addView(column) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(foot, LinearLayout.LayoutParams(-1, -2))
        Ui.insets(root)
        setContentView(root)
    }

    /**
     * Reloads on every start, so the screen is fresh after coming back from the printer chooser,
     * the alarm permission screen or the file picker.
     */
    override fun onStart() { super.onStart(); reload() }

    /**
     * The load callback's third value is ignored; the new setup and looks replace the old ones
     * before the redraw.
     */
    private fun reload() = ReaderSetup.load(this) { s, l, _ -> setup = s; looks = l; draw() }

    /**
     * The reload runs whether or not the save failed, so any local edit that was not stored
     * disappears from the screen after the error dialog.
     */
    private fun save() = setup?.let { ReaderSetup.save(this, it) { error ->
        if (error != null) AlertDialog.Builder(this).setMessage(error).setPositiveButton(android.R.string.ok, null).show()
        reload()
    } }

    private fun draw() {
        // Nothing is updated in place; every view is rebuilt from the current setup and looks.
        quiet = true
        column.removeAllViews()
        val C = this
        column.addView(Ui.title(C, getString(R.string.settings)))

        val allowed = Schedule.allowed(C)

        // On paper.
        column.addView(Ui.heading(C, getString(R.string.printing_title)))
        val printer = PaperSettings.printer(C)
        column.addView(Switch(C).apply {
            text = getString(R.string.settings_print_each)
            setTextColor(getColor(R.color.ink))
            // Without a printer the switch is disabled and shown off, even if the stored printing
            // flag is on.
            isEnabled = printer != null
            isChecked = printer != null && PaperSettings.printing(C)
            // This change stays local: it redraws the screen and never calls save.
            setOnCheckedChangeListener { _, on -> if (!quiet) { PaperSettings.setPrinting(C, on); draw() } }
        })
        column.addView(Ui.row(C,
            Ui.ink(C, getString(R.string.settings_printer)),
            Ui.pencil(C, printer ?: getString(R.string.no_printer))
        ))
        if (printer == null)
            column.addView(Ui.pen(C, getString(R.string.choose_printer)) { Printers.choose(C) { draw() } })

        // When.
        column.addView(Ui.heading(C, getString(R.string.settings_when)))
        column.addView(Switch(C).apply {
            text = getString(R.string.settings_every_morning)
            setTextColor(getColor(R.color.ink))
            isChecked = PaperSettings.dailyOn(C)
            setOnCheckedChangeListener { _, on ->
                if (quiet) return@setOnCheckedChangeListener
                // Re-arms the schedule with the new value, then copies it into the setup's
                // schedule object. If that object is missing the copy is skipped, but save still
                // runs.
                PaperSettings.setDaily(C, on); Schedule.arm(C)
                setup?.optJSONObject("schedule")?.put("enabled", on)
                save()
            }
        })
        column.addView(Ui.row(C,
            Ui.ink(C, getString(R.string.settings_time)),
            Ui.pen(C, PaperSettings.time(C)) {
                // Expects the stored time as two integers split by a colon, e.g. "07:05" gives h=7
                // and m=5.
                val (h, m) = PaperSettings.time(C).split(":").map { it.toInt() }
                TimePickerDialog(C, { _, hh, mm ->
                    val t = "%02d:%02d".format(hh, mm)
                    // The picker runs in 24-hour mode, and the value is padded to two digits, e.g.
                    // 6 and 30 become "06:30".
                    PaperSettings.setTime(C, t); Schedule.arm(C)
                    setup?.optJSONObject("schedule")?.put("time", t)
                    save()
                }, h, m, true).show()
            }
        ))
        // The link to the exact alarm permission screen appears only while Schedule.allowed
        // reports false.
        if (!allowed)
            column.addView(Ui.row(C,
                Ui.pencil(C, getString(R.string.alarms_needed)),
                Ui.pen(C, getString(R.string.allow_alarms)) {
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
                }
            ))

        // Look.
        column.addView(Ui.heading(C, getString(R.string.settings_paper)))
        column.addView(Ui.ink(C, getString(R.string.settings_look)))
        // When settings is missing, a new object is used; choosing a look then attaches it to the
        // setup.
        val settings = setup?.optJSONObject("settings") ?: JSONObject()
        val current = settings.optString("paper.look", "original")
        column.addView(RadioGroup(C).apply {
            for (i in 0 until looks.length()) {
                val option = looks.getJSONObject(i)
                val isAllowed = option.optBoolean("allowed")
                addView(RadioButton(C).apply {
                    // Ids start at 1 so that checked - 1 gives the index back, e.g. the third look
                    // gets id 3 and maps to looks[2]. A cleared group reports -1, and
                    // optJSONObject(-2) returns null.
                    id = i + 1
                    text = if (isAllowed) option.optString("label")
                           else getString(R.string.settings_look_plus, option.optString("label"))
                    setTextColor(getColor(if (isAllowed) R.color.ink else R.color.faint))
                    // Looks that are not allowed are shown faint, labelled with the plus string,
                    // and cannot be chosen.
                    isEnabled = isAllowed
                    isChecked = option.optString("id") == current
                })
            }
            setOnCheckedChangeListener { _, checked ->
                if (quiet) return@setOnCheckedChangeListener
                val chosen = looks.optJSONObject(checked - 1) ?: return@setOnCheckedChangeListener
                // put returns the same settings object, so this line updates the look and attaches
                // settings in one step.
                setup?.put("settings", settings.put("paper.look", chosen.optString("id")))
                save()
            }
        })

        // Sources.
        column.addView(Ui.heading(C, getString(R.string.settings_sources)))
        val sources = setup?.optJSONArray("sources") ?: JSONArray()
        if (sources.length() == 0)
            column.addView(Ui.pencil(C, getString(R.string.settings_no_sources)))
        for (i in 0 until sources.length()) {
            val source = sources.getJSONObject(i)
            column.addView(Ui.row(C,
                Switch(C).apply {
                    text = source.optString("name")
                    setTextColor(getColor(R.color.ink))
                    // A source with no enabled key counts as enabled.
                    isChecked = source.optBoolean("enabled", true)
                    // Changes the source object inside the setup's own array, then saves.
                    setOnCheckedChangeListener { _, on -> if (!quiet) { source.put("enabled", on); save() } }
                },
                Ui.pen(C, getString(R.string.settings_remove)) {
                    // Builds a new array that skips the captured index, e.g. with three sources,
                    // removing i=1 keeps sources 0 and 2.
                    setup?.put("sources", JSONArray().also { kept ->
                        for (k in 0 until sources.length()) if (k != i) kept.put(sources.getJSONObject(k))
                    })
                    save()
                }
            ))
        }
        // Hacker News and calendar sources can be added only once each; feeds and books can be
        // added any number of times.
        val have = (0 until sources.length()).map { sources.getJSONObject(it).optString("kind") }.toSet()
        column.addView(Ui.pen(C, getString(R.string.settings_add_feed)) { addFeed() })
        if (!have.contains("hackernews"))
            column.addView(Ui.pen(C, getString(R.string.settings_add_hn)) {
                setup?.let { ReaderSetup.add(it, "hackernews", "Hacker News"); save() }
            })
        column.addView(Ui.pen(C, getString(R.string.settings_add_book)) {
            // The chosen document comes back through onActivityResult with the BOOK request code.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/plain", "text/markdown", "text/html", "application/epub+zip")),
                BOOK)
        })
        if (!have.contains("calendar"))
            column.addView(Ui.pen(C, getString(R.string.settings_add_calendars)) { addCalendars() })

        column.addView(Ui.pencil(C, getString(R.string.about), 12f).apply {
            setPadding(0, Ui.dp(C, 24), 0, 0)
        })

        // The footer summary also takes into account whether exact alarms are allowed.
        foot.text = PaperSettings.line(C, allowed)
        quiet = false
    }

    private fun addFeed() {
        val field = EditText(this).apply { hint = getString(R.string.settings_feed_hint); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        AlertDialog.Builder(this).setTitle(R.string.settings_add_feed).setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val url = field.text.toString().trim()
                // Blank input closes the dialog without adding anything.
                if (url.isEmpty()) return@setPositiveButton
                setup?.let {
                    // The source is named after the URL's host. Text with no scheme has no host,
                    // so the raw text is used as the name.
                    val name = Uri.parse(url).host ?: url
                    ReaderSetup.add(it, "rss", name, JSONObject().put("feeds", url)); save()
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun addCalendars() {
        // When the permission is missing, a request is made instead; onRequestPermissionsResult
        // calls this method again once it is granted.
        if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            setup?.let { ReaderSetup.add(it, "calendar", "Calendars"); save() }
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), CALENDARS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only one permission is requested, so only the first result is checked; a denial does
        // nothing.
        if (requestCode == CALENDARS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) addCalendars()
    }

    @Deprecated("The platform's own picker result; no AndroidX in this app.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != BOOK || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // Copies the picked document through ReaderSetup; a null result stops here and adds no
        // source.
        val file = ReaderSetup.adoptBook(this, uri) ?: return
        // The source records the file's path and a page count given as the string "2", and is
        // named after the file without its extension.
        setup?.let { ReaderSetup.add(it, "book", file.nameWithoutExtension, JSONObject().put("file", file.path).put("pages", "2")); save() }
    }

    companion object {
        /**
         * Request codes that tell the calendar permission result apart from the book picker
         * result.
         */
        const val CALENDARS = 8
        const val BOOK = 9
    }
}
