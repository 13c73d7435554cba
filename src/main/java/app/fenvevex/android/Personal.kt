package app.fenvevex.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Personal dictionary and text expansions, stored locally in SharedPreferences.
 */
object Personal {
    private fun prefs(c: Context) = c.getSharedPreferences("fenvevex", Context.MODE_PRIVATE)

    // Dictionary words; apply() normalises their casing in the output.
    fun words(c: Context): List<String> =
        prefs(c).getString("dictionary", "")!!
            .split("\u0001").filter { it.isNotBlank() }

    fun setWords(c: Context, v: List<String>) =
        prefs(c).edit().putString("dictionary", v.joinToString("\u0001")).apply()

    // Expansions: spoken trigger -> snippet text.
    fun snippets(c: Context): List<Pair<String, String>> = runCatching {
        // Malformed JSON or a missing field yields an empty list instead of an exception.
        val arr = JSONArray(prefs(c).getString("snippets", "[]"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it); o.getString("trigger") to o.getString("text")
        }
    }.getOrElse { emptyList() }

    fun setSnippets(c: Context, v: List<Pair<String, String>>) {
        val arr = JSONArray(v.map { JSONObject().put("trigger", it.first).put("text", it.second) })
        prefs(c).edit().putString("snippets", arr.toString()).apply()
    }

    // Per-app styles, stored as a JSON array.
    fun styles(c: Context): JSONArray =
        runCatching { JSONArray(prefs(c).getString("styles", "[]")) }.getOrDefault(JSONArray())

    fun setStyles(c: Context, v: JSONArray) =
        prefs(c).edit().putString("styles", v.toString()).apply()

    /** Apply expansions + dictionary casing to a cleaned string.
     *  Exact, case-insensitive, word-bounded only — deterministic.
     *  A text that is only a trigger (with optional end punctuation) becomes the snippet. */
    fun apply(c: Context, text: String): String {
        var s = text
        // Snippets run in stored order, and each sees the previous result, so a later trigger can
        // match text an earlier snippet inserted.
        for ((trigger, snippet) in snippets(c)) {
            if (trigger.isBlank()) continue
            val onlyTrigger = Regex("^\\s*${Regex.escape(trigger)}[.!?]?\\s*$", RegexOption.IGNORE_CASE)
            // A whole-text match replaces everything, dropping the end punctuation. For example,
            // "My email." becomes just the snippet.
            s = if (onlyTrigger.matches(s)) snippet
            else s.replace(Regex("(?<![\\p{L}\\p{N}])${Regex.escape(trigger)}(?![\\p{L}\\p{N}])",
                RegexOption.IGNORE_CASE), Regex.escapeReplacement(snippet))
        }
        // Words run after snippets, so they also recase inserted snippet text. For example, word
        // "iPhone" turns "IPHONE" into "iPhone".
        for (w in words(c)) {
            if (w.isBlank()) continue
            s = s.replace(Regex("(?<![\\p{L}\\p{N}])${Regex.escape(w)}(?![\\p{L}\\p{N}])",
                RegexOption.IGNORE_CASE), Regex.escapeReplacement(w))
        }
        return s
    }
}
