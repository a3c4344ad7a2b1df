/*
 * Builds the first-run setup screen in code and turns the Make button into a chain of steps: an
 * optional city lookup through ReaderSetup.place, then the calendar-read permission, then
 * ReaderSetup.first with the name, city, place, time and calendar answer. The fields
 * withoutWeather and place carry state between these steps. A failed lookup sets withoutWeather so
 * the next press skips the lookup, and any edit to the city clears it again. On success the
 * activity calls PressService.write, opens MainActivity and finishes; on any failure the button is
 * re-enabled and the message line says why.
 */
package llc.konsensus.morningpaper

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** First-run setup: reader name, city, printing time and printer. */
class FirstRunActivity : Activity() {
    private lateinit var name: EditText
    private lateinit var city: EditText
    private lateinit var time: Button
    private lateinit var printerLine: TextView
    private lateinit var printerButton: Button
    private lateinit var make: Button
    private lateinit var message: TextView
    /**
     * Latitude and longitude of the looked-up city; stays null when the city is blank or the
     * reader goes on without weather.
     */
    private var place: Pair<Double, Double>? = null
    /**
     * True after a failed lookup, so the next Make press skips the lookup and passes a null place.
     */
    private var withoutWeather = false
    /**
     * Printing time as zero-padded 24-hour "HH:mm"; the time button parses it back by splitting on
     * the colon.
     */
    private var printTime = "07:00"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts from the saved time, so a repeat visit shows the earlier choice.
        printTime = PaperSettings.time(this)

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@FirstRunActivity, 32), Ui.dp(this@FirstRunActivity, 24),
                Ui.dp(this@FirstRunActivity, 32), Ui.dp(this@FirstRunActivity, 24))
        }
        column.addView(Ui.title(this, getString(R.string.first_title)))

        name = field(R.string.first_name, R.string.first_name_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, column)
        city = field(R.string.first_city, R.string.first_city_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, column)
        column.addView(Ui.pencil(this, getString(R.string.first_city_note), 13f))
        // Editing the city after a failed lookup lets the next attempt look it up again.
        city.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Acts only after a failed lookup: it restores the plain label and hides the message,
            // so the next press tries the lookup again.
            override fun afterTextChanged(s: Editable?) {
                if (withoutWeather) {
                    withoutWeather = false
                    make.text = getString(R.string.first_make)
                    message.visibility = View.GONE
                }
            }
        })

        column.addView(Ui.heading(this, getString(R.string.first_time), 16f))
        time = Ui.pen(this, printTime) {
            // "07:00" splits into [7, 0], which seeds the picker's hour and minute.
            val bits = printTime.split(":").map { it.toInt() }
            // The picker runs in 24-hour mode; choosing 9:05 stores "09:05" and shows it on the
            // button.
            TimePickerDialog(this, { _, h, m ->
                printTime = "%02d:%02d".format(h, m); time.text = printTime
            }, bits[0], bits[1], true).show()
        }
        column.addView(time, LinearLayout.LayoutParams(-2, -2))

        column.addView(Ui.heading(this, getString(R.string.printing_title), 16f))
        printerLine = Ui.pencil(this)
        printerButton = Ui.pen(this, getString(R.string.first_pick_printer)) {
            // The callback redraws the printer line once a choice is made.
            Printers.choose(this) { refresh() }
        }
        column.addView(Ui.row(this, printerLine, printerButton))

        message = Ui.pencil(this).apply { setTextColor(getColor(R.color.danger)); visibility = View.GONE }
        column.addView(message)

        make = Ui.pen(this, getString(R.string.first_make)) { make() }
        // -1 and -2 are the match-parent and wrap-content layout constants, so the button spans
        // the column's width.
        column.addView(make, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = Ui.dp(this@FirstRunActivity, 24) })

        column.addView(Ui.pencil(this, getString(R.string.about), 12f).apply {
            setPadding(0, Ui.dp(this@FirstRunActivity, 24), 0, 0)
        })

        val root = ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.desk))
            addView(column)
        }
        Ui.insets(root)
        setContentView(root)
        // Fills the printer line from the currently saved printer.
        refresh()
    }

    private fun field(label: Int, hint: Int, type: Int, column: LinearLayout): EditText {
        column.addView(Ui.heading(this, getString(label), 16f))
        val edit = EditText(this).apply {
            setHint(hint)
            inputType = type
            setTextColor(getColor(R.color.ink))
        }
        column.addView(edit, LinearLayout.LayoutParams(-1, -2))
        return edit
    }

    private fun refresh() {
        val printer = PaperSettings.printer(this)
        printerLine.text = if (printer == null) getString(R.string.first_no_printer)
        else getString(R.string.first_prints_on, printer)
        printerButton.text = getString(if (printer == null) R.string.first_pick_printer
            else R.string.first_change_printer)
    }

    private fun say(words: String) { message.text = words; message.visibility = View.VISIBLE }

    /** Looks the city up first; if it cannot be found, offers to continue without weather. */
    private fun make() {
        // Disabled at once so a second tap cannot start a second lookup; every failure path below
        // turns it back on, and a found city leaves it off until done reports.
        make.isEnabled = false
        val town = city.text.toString().trim()
        // A blank city, or one already refused, goes straight to the calendar step with no place.
        if (town.isNotEmpty() && !withoutWeather) {
            ReaderSetup.place(this, town) { found ->
                when (found) {
                    is ReaderSetup.Place.Found -> {
                        place = found.latitude to found.longitude
                        askCalendars()
                    }
                    else -> {
                        // Say it, and leave the choice: a wrong spelling should not bar the door.
                        withoutWeather = true
                        make.isEnabled = true
                        make.text = getString(R.string.first_make_without_weather)
                        // NoFinder and any other non-Found result pick different messages, and
                        // both are filled with the trimmed city.
                        val noFinder = found is ReaderSetup.Place.NoFinder
                        say(getString(if (noFinder) R.string.first_no_finder else R.string.first_no_place, town))
                    }
                }
            }
        } else {
            place = null
            askCalendars()
        }
    }

    private fun askCalendars() {
        // If the permission is already granted, setup finishes at once with calendars on;
        // otherwise the answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {
            done(true)
        } else requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), CALENDARS)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        // An empty grant array, as from a cancelled request, counts as refused, so setup still
        // finishes without calendars.
        if (requestCode == CALENDARS) done(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private fun done(calendar: Boolean) {
        // The raw city text is passed here, not the trimmed text used for the lookup.
        ReaderSetup.first(this, name.text.toString(), city.text.toString(), place, printTime, calendar) { error ->
            if (error != null) { make.isEnabled = true; say(error); return@first }
            // Reached only when setup reports no error.
            PressService.write(this)
            // CLEAR_TOP clears any activities above an existing MainActivity in the task.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    /**
     * Request code that ties the calendar permission request to its result.
     */
    companion object { const val CALENDARS = 7 }
}
