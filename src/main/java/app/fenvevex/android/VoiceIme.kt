/*
 * An input method whose view is a waveform strip above a row with a language button and a mic
 * button. The mic starts or stops a SpeechRecognizer in the current language. The listener moves
 * WaveView through Listening, Working and Idle, and on a result it takes the first candidate,
 * cleans it with Engine in the style chosen for the focused package, passes it through
 * Personal.apply, commits it and adds it to history. onStartInput records the package that style()
 * reads, and the recognizer is made on first use and destroyed with the service.
 */
package app.fenvevex.android

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout

/**
 * The voice keyboard: a mic button that dictates through Android's speech recognition, a
 * WaveView that shows it, and a quick language swap. The text is cleaned in the focused app's
 * style and the user's expansions before it is committed.
 */
class VoiceIme : InputMethodService() {
    /**
     * Null until a field starts input, or when the EditorInfo has no package;
     * AppStyle.forApp(null) then gives the casual style.
     */
    private var pkg: String? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Decides whether a mic tap starts or stops; stopping, an error and a result each set it back
     * to false.
     */
    private var listening = false
    private lateinit var wave: WaveView

    override fun onCreateInputView(): View {
        wave = WaveView(this)
        // 96 density-independent pixels turned into real pixels for the wave strip's height.
        val height = (96 * resources.displayMetrics.density).toInt()
        val lang = Button(this).apply {
            text = Prefs.short(Prefs.language(context))
            // The label is read again after the swap, and toggle reads the language when it
            // starts, so the next dictation uses the new one.
            setOnClickListener { Prefs.swapQuick(context); text = Prefs.short(Prefs.language(context)) }
        }
        val mic = Button(this).apply { text = "Mic"; setOnClickListener { toggle() } }
        val row = LinearLayout(this).apply {
            // Weights 1 and 2 make the mic twice as wide as the language button.
            addView(lang, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(mic, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(wave, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
            addView(row)
        }
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        pkg = attribute?.packageName
    }

    /**
     * The style for [pkg]. With style "auto", a per-app entry's tone wins over AppStyle's; any
     * other style uses the stored tone everywhere. email and bullet always come from AppStyle.
     */
    private fun style(): AppStyle.Style {
        val base = AppStyle.forApp(pkg)
        // Package names compare ignoring case, so an entry "COM.Example" matches pkg
        // "com.example"; with no matching entry the tone stays AppStyle's.
        val tone = if (Prefs.style(this) == "auto") {
            val styles = Personal.styles(this)
            (0 until styles.length()).mapNotNull { styles.optJSONObject(it) }
                .firstOrNull { it.optString("app").equals(pkg, ignoreCase = true) }
                ?.optString("tone") ?: base.tone
        } else Prefs.tone(this)
        // copy keeps AppStyle's email and bullet whichever tone was picked.
        return base.copy(tone = tone)
    }

    private fun toggle() {
        // Stopping only asks the recognizer to stop; a result or error still arrives through the
        // listener.
        if (listening) {
            listening = false
            recognizer?.stopListening()
            return
        }
        // The recognizer is made on the first tap and reused for later ones.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Prefs.language(this)))
        listening = true
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { wave.mode = WaveView.Mode.Listening }
        override fun onRmsChanged(rmsdB: Float) = wave.setLevel(rmsdB)
        override fun onEndOfSpeech() { wave.mode = WaveView.Mode.Working }
        override fun onError(error: Int) { listening = false; wave.mode = WaveView.Mode.Idle }
        override fun onResults(results: Bundle?) {
            listening = false
            // Only the first candidate is used; a missing or blank result commits nothing and adds
            // no history, though the wave still returns to Idle.
            val raw = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!raw.isNullOrBlank()) {
                val style = style()
                val cleaned = Engine.cleanText(raw, Prefs.language(this@VoiceIme), style.tone, style.email, style.bullet)
                val text = Personal.apply(this@VoiceIme, cleaned)
                // A cursor position of 1 leaves the cursor after the new text; with no input
                // connection nothing is committed, but the text is still added to history.
                currentInputConnection?.commitText(text, 1)
                Prefs.addHistory(this@VoiceIme, text)
            }
            wave.mode = WaveView.Mode.Idle
        }
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    override fun onDestroy() {
        recognizer?.destroy()
        super.onDestroy()
    }
}
