/*
 * Part of the stand-in for the PaperBridge native library (the core engine): the paper's layout.
 * It writes the content as HTML, has the host's press fit it into A4 sides of columns in the
 * browser (press.open, press.run), reads the fitted page back (press.html) and prints it
 * (press.pdf). The stylesheet and fonts come from the resources' layout/ folder.
 */
package stubs.core

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Layout {
    /** An A4 side in CSS pixels; the PDF's side in points is three quarters of it. */
    private const val WIDTH = 794
    private const val HEIGHT = 1122

    /** Lays out {title, reader, day, look, sections:[{name, ok, error?, items}], book?}. */
    fun paper(content: JSONObject, resources: File, ask: Ask): Pair<JSONObject, ByteArray> {
        val look = content.optString("look", "original")
        val html = html(content, look)
        val sheet = ask("press.open", JSONObject().put("html", html).put("resources", resources.path).put("art", "")
            .put("width", WIDTH).put("height", HEIGHT).put("scale", 1)).result.getInt("sheet")
        try {
            val fit = JSONObject(ask("press.run", JSONObject().put("sheet", sheet).put("script", FIT)
                .put("call", "fit()")).result.getString("value"))
            val fitted = ask("press.html", JSONObject().put("sheet", sheet)).result.getString("html")
            val printed = ask("press.pdf", JSONObject().put("sheet", sheet).put("sides", fit.getInt("pages"))
                .put("widthPt", WIDTH * 0.75).put("heightPt", HEIGHT * 0.75).put("title", content.optString("title")))
            val pdf = printed.blob ?: throw Refused("The press gave no PDF.")
            return JSONObject().put("html", fitted).put("look", look).put("sides", fit.getInt("sides"))
                .put("pages", printed.result.optInt("pages", fit.getInt("pages"))) to pdf
        } finally {
            ask("press.close", JSONObject().put("sheet", sheet))
        }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun html(content: JSONObject, look: String): String {
        val day = content.optString("day")
        val date = runCatching { LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)) }
            .getOrDefault(day)
        val title = esc(content.optString("title", "Morning Paper"))
        val reader = content.optString("reader")
        val copy = StringBuilder()
        val sections = content.optJSONArray("sections") ?: JSONArray()
        for (i in 0 until sections.length()) {
            val s = sections.getJSONObject(i)
            val items = s.optJSONArray("items") ?: JSONArray()
            val articles = (0 until items.length()).map { items.getJSONObject(it) }.map { item ->
                "<article><h3>${esc(item.optString("title"))}</h3>" +
                    (if (item.has("meta")) "<p class=\"meta\">${esc(item.optString("meta"))}</p>" else "") +
                    "<p>${esc(item.optString("text"))}</p></article>"
            }
            val failed = if (s.optBoolean("ok", true)) "" else "<p class=\"failed\">Not read today: ${esc(s.optString("error"))}</p>"
            // The heading travels with the first article, the others are fitted one by one.
            copy.append("<div class=\"source\"><h2>${esc(s.optString("name"))}</h2>$failed${articles.firstOrNull() ?: ""}</div>")
            articles.drop(1).forEach { copy.append(it) }
        }
        val book = content.optJSONObject("book")
        val pages = book?.optJSONArray("pages") ?: JSONArray()
        val bookPages = (0 until pages.length()).joinToString("") {
            "<div class=\"page book\"><div class=\"running\"><span>${esc(book!!.optString("title"))}</span><span>${it + 1}</span></div>" +
                "<div class=\"flow\">${esc(pages.getString(it))}</div></div>"
        }
        return "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>$title</title>" +
            "<link rel=\"stylesheet\" href=\"morningpaper-layout:/paper.css\"></head><body class=\"$look\">" +
            "<template id=\"mast\"><div class=\"mast\"><h1>$title</h1><p>" +
            esc(listOf(date, if (reader.isBlank()) "" else "for $reader").filter { it.isNotEmpty() }.joinToString(" · ")) +
            "</p></div></template><template id=\"running\"><div class=\"running\"><span>$title</span><span>${esc(date)}</span></div></template>" +
            "<div id=\"copy\" hidden>$copy</div><div id=\"sides\"></div>$bookPages</body></html>"
    }

    /**
     * Moves the copy's blocks into the sides' column boxes in order, starting a new side when a
     * block makes the columns overflow; answers the paper's own sides and all pages.
     */
    private const val FIT = """
window.fit = async function() {
  for (const face of ['1em Pagella', 'italic 1em Pagella', 'bold 1em Pagella', 'bold italic 1em Pagella']) await document.fonts.load(face);
  const sides = document.getElementById('sides'), copy = document.getElementById('copy');
  let flow = null, n = 0;
  const side = () => {
    const page = document.createElement('div');
    page.className = 'page';
    page.appendChild(document.getElementById(n++ === 0 ? 'mast' : 'running').content.cloneNode(true));
    if (n > 1) page.querySelector('.running span:last-child').textContent += ' · ' + n;
    flow = document.createElement('div');
    flow.className = 'flow';
    page.appendChild(flow);
    sides.appendChild(page);
  };
  const over = () => flow.scrollWidth > flow.clientWidth + 1 || flow.scrollHeight > flow.clientHeight + 1;
  side();
  for (const block of Array.from(copy.children)) {
    flow.appendChild(block);
    if (over() && flow.children.length > 1) { side(); flow.appendChild(block); }
  }
  copy.remove();
  return JSON.stringify({sides: n, pages: document.querySelectorAll('.page').length});
};
"""
}
