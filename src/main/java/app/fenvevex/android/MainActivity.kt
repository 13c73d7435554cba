/*
 * Builds the whole settings screen in code as one vertical column inside a ScrollView, adding
 * views in order through the label, button, field and spinner helpers. Each spinner writes its
 * choice to Prefs as soon as it is picked, but the three text fields reach Personal only when Save
 * is tapped. refresh reads Personal, Prefs and ShareSync back into the fields, the history list
 * and the sync status line. It runs on every resume and after the clear-history and sync buttons,
 * so it relies on onCreate having set the lateinit views first.
 */
package app.fenvevex.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

/**
 * The settings screen, built in code in one scrolling column: languages, style and tone, the
 * personal dictionary, expansions and per-app styles, history, and sync.
 */
class MainActivity : Activity() {
    private lateinit var column: LinearLayout
    private lateinit var words: EditText
    private lateinit var snippets: EditText
    private lateinit var styles: EditText
    private lateinit var history: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks only when the permission is not yet granted; VoiceIme dictates through
        // SpeechRecognizer, which needs RECORD_AUDIO.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(column) })

        button("Turn on the keyboard") { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        // codes and names are parallel lists built from the same Prefs.languages pairs, so a
        // spinner position picks the same index in both.
        val codes = Prefs.languages.map { it.first }
        val names = Prefs.languages.map { it.second }
        label("Language")
        spinner(names, codes, { Prefs.language(this) }) { Prefs.setLanguage(this, it) }
        label("Quick-swap language")
        // This spinner shows and stores only the second half of the quick pair; the first half is
        // the Language spinner above.
        spinner(names, codes, { Prefs.quickPair(this).second }) { Prefs.setSecond(this, it) }
        label("Style")
        // The label differs from the stored value: "Per app (auto)" stores "auto", the value
        // VoiceIme.style checks to prefer per-app tones.
        spinner(listOf("Per app (auto)", "Fixed"), listOf("auto", "fixed"), { Prefs.style(this) }) { Prefs.setStyle(this, it) }
        label("Tone")
        val tones = listOf("casual", "formal", "prompt")
        spinner(tones, tones, { Prefs.tone(this) }) { Prefs.setTone(this, it) }

        label("Dictionary words, one a line")
        words = field()
        label("Expansions, one a line: trigger = text")
        snippets = field()
        label("Per-app styles, one a line: package = tone")
        styles = field()
        // Save rewrites all three lists from the fields: lines drops blank lines, and pair drops
        // any expansion or style line without '=', so "no equals sign" is lost.
        button("Save") {
            Personal.setWords(this, lines(words))
            Personal.setSnippets(this, lines(snippets).mapNotNull(::pair))
            // Styles are stored as a JSONArray of {"app", "tone"} objects, the shape refresh and
            // VoiceIme.style read back.
            Personal.setStyles(this, JSONArray(lines(styles).mapNotNull(::pair)
                .map { JSONObject().put("app", it.first).put("tone", it.second) }))
        }

        label("History")
        history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(history)
        button("Clear history") { Prefs.clearHistory(this); refresh() }

        label("Sync")
        status = TextView(this).also { column.addView(it) }
        val code = EditText(this).apply { hint = "Sync code, or blank for a new one" }
        column.addView(code)
        button("Turn on sync") {
            // A blank field passes null so ShareSync makes a new code; a non-null result is an
            // error message, set after refresh because refresh rewrites status.
            val error = ShareSync.turnOn(this, code.text.toString().ifBlank { null })
            refresh()
            if (error != null) status.text = error
        }
        // The callback is wrapped in runOnUiThread so refresh touches views on the UI thread
        // whatever thread ShareSync calls it on.
        button("Sync now") { ShareSync.syncNow(this) { runOnUiThread { refresh() } } }
        val erase = CheckBox(this).apply { text = "Erase synced copy" }
        column.addView(erase)
        button("Turn off sync") { ShareSync.turnOff(this, erase.isChecked); refresh() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** Fills the fields, history and sync status from storage. */
    private fun refresh() {
        words.setText(Personal.words(this).joinToString("\n"))
        snippets.setText(Personal.snippets(this).joinToString("\n") { "${it.first} = ${it.second}" })
        val s = Personal.styles(this)
        // Entries that are not JSON objects are skipped; optString gives "" for a missing key, so
        // such an entry shows as " = ".
        styles.setText((0 until s.length()).mapNotNull { s.optJSONObject(it) }
            .joinToString("\n") { "${it.optString("app")} = ${it.optString("tone")}" })
        history.removeAllViews()
        Prefs.history(this).forEach { history.addView(TextView(this).apply { text = it; setPadding(0, 8, 0, 8) }) }
        val code = ShareSync.code(this)
        val last = ShareSync.lastSynced(this)
        val error = ShareSync.lastError(this)
        // An empty code means sync is off; a lastSynced of 0 reads as "never", and the error line
        // is added only when one is stored.
        status.text = if (code.isEmpty()) "Sync: off" else buildString {
            // pretty groups the stored code for display: "7KQ29MXDAB3CDEFG" shows as
            // "7KQ2-9MXD-AB3C-DEFG".
            append("Sync code ").append(SyncCrypto.pretty(code))
            append("\nLast synced: ").append(if (last == 0L) "never" else DateFormat.getDateTimeInstance().format(Date(last)))
            if (error.isNotEmpty()) append("\n").append(error)
        }
    }

    private fun label(text: String) = column.addView(TextView(this).apply { this.text = text; setPadding(0, 24, 0, 0) })

    private fun button(text: String, onClick: () -> Unit) =
        column.addView(Button(this).apply { this.text = text; setOnClickListener { onClick() } })

    private fun field() = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3
    }.also { column.addView(it) }

    /** Shows [labels] for [values], selects the stored one, and stores a new choice at once. */
    private fun spinner(labels: List<String>, values: List<String>, stored: () -> String, store: (String) -> Unit) {
        column.addView(Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, labels)
            // indexOf gives -1 when the stored value is not among values, and coerceAtLeast turns
            // that into the first item.
            setSelection(values.indexOf(stored()).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A selection equal to what is stored, such as the initial one, writes
                    // nothing.
                    if (values[position] != stored()) store(values[position])
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        })
    }

    /**
     * Trims each line and drops empty ones, so "iPhone\n\n Fenvevex " gives ["iPhone",
     * "Fenvevex"].
     */
    private fun lines(field: EditText) = field.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun pair(line: String): Pair<String, String>? {
        // Splits at the first '=' only: "a = b = c" gives ("a", "b = c"), " = x" gives ("", "x"),
        // and a line with no '=' gives null.
        val i = line.indexOf('=')
        return if (i < 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
    }
}
