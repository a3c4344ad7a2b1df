/*
 * Shows today's paper as page images and offers two ways to print it: through the chosen printer,
 * or by handing the PDF to the system print dialog. It also runs the footer switch for daily
 * printing. onStart sends users who are not onboarded to FirstRunActivity. Otherwise it registers
 * a listener on TodaysPaper, then either shows the paper or asks PressService to write it, records
 * the engine's locked printer, arms Schedule and calls refresh(). show() reads the manifest and
 * renders the PDF into the sheets column, while refresh() syncs the buttons, alarm row and switch
 * from PaperSettings and Schedule. The views that screen() builds in onCreate must exist before
 * onStart uses them, and onStop removes the listener that onStart added.
 */
package llc.konsensus.morningpaper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate
import org.json.JSONObject

class MainActivity : Activity() {

  /**
   * Date label taken from the manifest's "day" in show(). It names the export print job and stays
   * empty until a paper is shown.
   */
  private var day = ""
  /**
   * Page count of the last rendered PDF, set in show(file) and passed to PdfFile. It stays 0 until
   * a PDF has been rendered.
   */
  private var pages = 0

  // Set while refresh() updates the switch, so its listener ignores the change.
  private var quiet = false

  // Repaints the screen whenever today's paper has been written.

  private val written: () -> Unit = { show() }

  /**
   * Holds one ImageView per PDF page and is cleared before each render.
   */
  private lateinit var sheets: LinearLayout
  private lateinit var status: TextView
  private lateinit var printButton: Button
  private lateinit var exportButton: Button
  /**
   * Shows the result of the last print, or the printing notice while a hand print runs.
   */
  private lateinit var printed: TextView
  private lateinit var alarmsRow: LinearLayout
  private lateinit var printLine: TextView
  private lateinit var printSwitch: Switch

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // screen() assigns every lateinit view, so it must run before onStart, refresh or show touch
    // them.
    setContentView(screen())
  }

  override fun onStart() {
    super.onStart()

    // The return stops the rest of onStart, so a user who is not onboarded never registers the
    // listener or starts the press.
    if (!PaperSettings.onboarded(this)) {
      startActivity(Intent(this, FirstRunActivity::class.java))
      finish()
      return
    }

    // Show today's own paper if it is already written; otherwise ask
    // the press to write it and wait for the listener.

    TodaysPaper.listeners.add(written)

    val manifest = TodaysPaper.read(this)
    // Shows the paper only if it was written today, compared as an ISO date such as 2024-05-01
    // from LocalDate.toString, and is marked own. A manifest from an earlier day, or one whose own
    // flag is false, starts a new write.
    if (manifest != null
        && manifest.optString("written") == LocalDate.now().toString()
        && manifest.optBoolean("own"))
      show()
    else {
      status.setText(R.string.writing)
      PressService.write(this)
    }

    // Once the engine is up, remember the printer it is locked to.

    Engine.start(this) { error ->
      if (error == null)
        // If the call succeeds, the locked printer's name is stored, and an empty name clears it
        // to null. refresh() runs whether or not the call succeeded.
        Engine.call("printer.locked", JSONObject()) { lockOk, lockBody, _ ->
          val result = lockBody.optJSONObject("result")

          if (lockOk)
            PaperSettings.setPrinter(this,
              result?.optString("name")?.ifEmpty { null })

          refresh()
        }
    }

    Schedule.arm(this)

    // Updates the footer at once from the stored settings, without waiting for the engine to
    // answer.
    refresh()
  }

  override fun onStop() {
    TodaysPaper.listeners.remove(written)
    super.onStop()
  }

  private fun refresh() {
    // Setting isChecked below would otherwise fire the switch listener and write the value
    // straight back into PaperSettings.
    quiet = true

    val allowed = Schedule.allowed(this)
    val name = PaperSettings.printer(this)

    printButton.setText(
      if (name == null) R.string.choose_printer else R.string.print)

    // The alarm request row appears only when the daily paper is on but exact alarms are not
    // allowed.
    alarmsRow.visibility =
      if (PaperSettings.dailyOn(this) && !allowed) View.VISIBLE else View.GONE

    printLine.text = PaperSettings.line(this, allowed)

    // The daily print switch only works with a printer chosen, the daily
    // paper on and exact alarms allowed.

    printSwitch.isEnabled =
      name != null && PaperSettings.dailyOn(this) && allowed
    // Unlike isEnabled, this ignores whether alarms are allowed, so the switch can look on but be
    // disabled while the permission is missing.
    printSwitch.isChecked =
      name != null && PaperSettings.dailyOn(this) && PaperSettings.printing(this)

    quiet = false
  }

  private fun show() {
    val manifest = TodaysPaper.read(this) ?: return

    // An error manifest only updates the status line; the sheets and buttons keep their previous
    // state.
    if (manifest.has("error")) {
      failed(manifest.optString("error"))
      return
    }

    day = manifest.optString("day")

    // Result of the last print, shown in red when it failed.

    val outcome = manifest.optString("printed")
    printed.text = outcome
    printed.visibility = if (outcome.isEmpty()) View.GONE else View.VISIBLE
    // A missing printedOk counts as success, so the line stays in pencil colour.
    printed.setTextColor(
      getColor(
        if (manifest.optBoolean("printedOk", true)) R.color.pencil else R.color.danger))

    show(TodaysPaper.pdf(this))
    refresh()
  }

  private fun failed(error: String) {
    status.text = getString(R.string.failed, error)
    status.setTextColor(getColor(R.color.danger))
  }

  private fun show(file: File) {
    if (!file.exists()) return

    // One image per page of the PDF.

    sheets.removeAllViews()

    // Matches the column's 32 dp padding on each side. For example, 1080 px wide at density 2.625
    // gives 1080 − 2 × 84 = 912 px.
    val width = resources.displayMetrics.widthPixels - dp(32) * 2

    // Both use blocks close the renderer and the descriptor once all pages are rendered.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
      .use { source -> PdfRenderer(source).use { renderer ->
        pages = renderer.pageCount

        for (n in 0 until renderer.pageCount) renderer.openPage(n).use { page ->
          val height = width.toLong() * page.height / page.width

          val bitmap = Bitmap.createBitmap(
            width, height.toInt(), Bitmap.Config.ARGB_8888)

          // The renderer draws onto the bitmap as it is, so areas the page leaves blank would stay
          // transparent without this white fill.
          bitmap.eraseColor(Color.WHITE)
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

          sheets.addView(
            ImageView(this).apply {
              setImageBitmap(bitmap)
              adjustViewBounds = true
              contentDescription = "Side ${n + 1} of today's paper"

              // A slight shadow under each sheet.

              elevation = dp(2).toFloat()
              setBackgroundColor(Color.WHITE)
            },
            LinearLayout.LayoutParams(width, height.toInt()).apply {
              bottomMargin = dp(16)
            })
        }
      } }

    // The paper's own sides; anything past them is counted separately.

    val manifest = TodaysPaper.read(this)
    // Uses the manifest's "sides" only if it lies within 1..pages, and falls back to all pages
    // otherwise. For example, sides 4 of 6 pages gives own = 4 plus 2 book pages, while sides 0 or
    // 9 gives own = 6.
    val own = manifest?.optInt("sides", 0)?.takeIf { it in 1..pages } ?: pages

    status.text = resources.getQuantityString(R.plurals.written_own, own, own)

    if (pages > own)
      status.append(
        " " + resources.getQuantityString(
          R.plurals.book_pages, pages - own, pages - own))

    // Every source that failed, with its error.

    val sources = TodaysPaper.read(this)?.optJSONArray("sources")
    // Sources without an "ok" flag count as fine. Each failed one becomes a "name: error" line.
    val trouble = (0 until (sources?.length() ?: 0))
      .map { sources!!.getJSONObject(it) }
      .filter { !it.optBoolean("ok", true) }
      .map { it.optString("name") + ": " + it.optString("error") }

    if (trouble.isNotEmpty())
      status.append("\n" + trouble.joinToString("\n"))

    status.setTextColor(getColor(R.color.pencil))
    // Both buttons start disabled in screen() and are enabled only after a PDF has been rendered.
    printButton.isEnabled = true
    exportButton.isEnabled = true
  }

  private fun printByHand() {
    // Without a chosen printer, let the user pick one first.

    if (PaperSettings.printer(this) == null)
      // refresh() afterwards switches the button label from choose-printer to print.
      Printers.choose(this) { refresh() }
    else {
      // The printing notice stays until show() next rewrites this line from the manifest.
      printed.text = getString(R.string.printing)
      printed.setTextColor(getColor(R.color.pencil))
      printed.visibility = View.VISIBLE
      PressService.print(this)
    }
  }

  private fun export() {
    val file = TodaysPaper.pdf(this)
    if (!file.exists()) return

    // Hands the PDF to the system print dialog.

    val manager = getSystemService(Context.PRINT_SERVICE) as PrintManager

    // The job is named after the paper's day, and the dialog starts with A4 paper selected.
    manager.print(
      getString(R.string.print_job, day),
      PdfFile(file, getString(R.string.print_job, day), pages),
      PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .build())
  }

  private fun pencil(text: String = "", sp: Float = 14f) =
    TextView(this).apply {
      this.text = text
      setTextColor(getColor(R.color.pencil))
      textSize = sp
    }

  private fun pen(label: Int, tap: () -> Unit) =
    Button(this).apply {
      setText(label)
      setTextColor(getColor(R.color.pen))
      setOnClickListener { tap() }
    }

  // The first view takes the remaining width, the others wrap.

  private fun row(vararg views: View) =
    LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL

      // Width 0 with weight 1 lets the first view take the space the wrapped views leave.
      views.forEachIndexed { n, view ->
        addView(
          view,
          if (n == 0) LinearLayout.LayoutParams(0, WRAP, 1f)
          else LinearLayout.LayoutParams(WRAP, WRAP))
      }
    }

  private fun screen(): View {
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(32), dp(16), dp(32), dp(16))

      addView(
        row(
          TextView(context).apply {
            setText(R.string.app_name)
            setTextColor(getColor(R.color.display))
            textSize = 26f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
          },
          pen(R.string.settings) {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
          }))

      status = pencil().apply { setPadding(0, dp(4), 0, dp(12)) }
      addView(status)

      // Stays disabled until show(file) renders a PDF; the same holds for exportButton.
      printButton = pen(R.string.print) { printByHand() }.apply { isEnabled = false }

      exportButton = pen(R.string.export) { export() }.apply { isEnabled = false }

      addView(
        LinearLayout(context).apply {
          addView(printButton)
          addView(exportButton)
        })

      printed = pencil().apply {
        visibility = View.GONE
        setPadding(0, dp(4), 0, 0)
      }
      addView(printed)

      sheets = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(12), 0, dp(12))
      }
      addView(sheets)

      // Asks for the exact alarm permission; shown only while it is missing.

      alarmsRow = row(
        pencil(getString(R.string.alarms_needed)),
        pen(R.string.allow_alarms) {
          // Opens the system page where the user grants exact alarms to this package.
          startActivity(
            Intent(
              Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              Uri.parse("package:$packageName")))
        }).apply { visibility = View.GONE }
      addView(alarmsRow)

      addView(TextView(context).apply {
        setText(R.string.about)
        setTextColor(getColor(R.color.faint))
        textSize = 12f
        setPadding(0, dp(16), 0, 0)
      })
    }

    val scroll = ScrollView(this).apply { addView(column) }

    // Footer: the daily print line and its switch.

    printLine = pencil()

    printSwitch = Switch(this).apply {
      contentDescription = getString(R.string.print_switch)
      // A user toggle stores the choice and calls refresh(), which may uncheck or disable the
      // switch again.
      setOnCheckedChangeListener { _, on ->
        if (!quiet) {
          PaperSettings.setPrinting(this@MainActivity, on)
          refresh()
        }
      }
    }

    val footer = row(printLine, printSwitch).apply {
      setPadding(dp(32), dp(10), dp(24), dp(10))
      setBackgroundColor(getColor(R.color.paper))
    }

    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(getColor(R.color.desk))
      // Weight 1 with height 0 gives the scroll all the height the footer leaves, keeping the
      // footer at the bottom.
      addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
      addView(footer,
        LinearLayout.LayoutParams(MATCH, WRAP))

      // Pads the root by the system bar insets so that neither the content nor the footer sits
      // under the status or navigation bars.
      setOnApplyWindowInsetsListener { v, insets ->
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
      }
    }
  }

  /**
   * Truncates toward zero. For example, at density 2.625, dp(16) gives 42.
   */
  private fun dp(v: Int) =
    (v * resources.displayMetrics.density).toInt()

  // Feeds the finished PDF file unchanged to the system print framework.

  private class PdfFile(
    private val file: File,
    private val name: String,
    private val pages: Int
  ) : PrintDocumentAdapter() {

    // Reports the page count that show() found. The second argument marks the layout as changed
    // whenever the attributes differ from the old ones, including the first call, when old is
    // null.
    override fun onLayout(
      old: PrintAttributes?,
      attributes: PrintAttributes,
      cancel: CancellationSignal?,
      callback: LayoutResultCallback,
      metadata: Bundle?
    ) {
      if (cancel?.isCanceled == true) {
        callback.onLayoutCancelled()
        return
      }

      callback.onLayoutFinished(
        PrintDocumentInfo.Builder(name)
          .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
          .setPageCount(pages)
          .build(),
        old != attributes)
    }

    override fun onWrite(
      range: Array<out PageRange>,
      destination: ParcelFileDescriptor,
      cancel: CancellationSignal?,
      callback: WriteResultCallback
    ) {
      // Ignores the requested range, copies the whole file to the destination and reports every
      // page as written.
      try {
        FileInputStream(file).use { source ->
          FileOutputStream(destination.fileDescriptor).use { target ->
            source.copyTo(target)
          }
        }

        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
      }
      catch (e: Exception) {
        // Any exception during the copy is passed to the framework with its message.
        callback.onWriteFailed(e.message)
      }
    }
  }

  /**
   * Short names for the two layout sizes used by row() and screen().
   */
  companion object { private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT ; private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT }
}
