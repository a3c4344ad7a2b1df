/*
 * Builds the app's views in code: text views in three colours and sizes, serif headings and
 * titles, buttons that run a callback, and horizontal rows. Colours come from resources and text
 * sizes are in sp, while padding goes through dp, which turns density-independent pixels into raw
 * pixels.
 */
package llc.konsensus.morningpaper

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Shared view builders for the app's look. */
object Ui {
    /**
     * The result is truncated toward zero, so at density 2.75, 16 dp gives 44 pixels.
     */
    fun dp(a: Activity, v: Int): Int = (v * a.resources.displayMetrics.density).toInt()
    fun pencil(a: Activity, text: CharSequence = "", size: Float = 14f) = TextView(a).apply {
        this.text = text; setTextColor(a.getColor(R.color.pencil)); setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }
    fun ink(a: Activity, text: CharSequence = "", size: Float = 16f) = TextView(a).apply {
        this.text = text; setTextColor(a.getColor(R.color.ink)); setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }
    fun heading(a: Activity, text: CharSequence, size: Float = 18f) = TextView(a).apply {
        this.text = text; setTextColor(a.getColor(R.color.ink)); setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        setPadding(0, dp(a, 16), 0, dp(a, 4))
    }
    fun title(a: Activity, text: CharSequence) = TextView(a).apply {
        this.text = text; setTextColor(a.getColor(R.color.display)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    fun pen(a: Activity, label: CharSequence, tap: () -> Unit) = Button(a).apply {
        text = label; setTextColor(a.getColor(R.color.pen)); setOnClickListener { tap() }
    }
    fun row(a: Activity, vararg views: View) = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // The first view gets zero width and weight 1, so it fills whatever space the later
        // wrap-content views leave.
        views.forEachIndexed { i, v ->
            addView(v, if (i == 0) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                       else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /** Pads the root view out of the system bars and the keyboard. */
    fun insets(root: View) {
        root.setOnApplyWindowInsetsListener { v, i ->
            val b = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Returning the insets unchanged leaves them available to child views.
            i
        }
    }
}
