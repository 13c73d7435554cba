/*
 * Drives VoiceIme under Robolectric: each test instance sets up the service, builds its input view
 * and finds the wave, mic and language views with tree(). field() starts input for a package on a
 * new BaseInputConnection whose editable collects what is committed; say() runs one whole
 * dictation through ShadowSpeechRecognizer and idles the main looper. Tests check styling by
 * package, expansions, history order, per-app and fixed tones, stopped, failed and blank
 * dictations, and the language swap.
 */
package app.fenvevex.android

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** A view and all the views below it, in order. */
fun View.tree(): List<View> =
    listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList())

@RunWith(RobolectricTestRunner::class)
class VoiceImeTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    // JUnit makes a new instance for each test, so each test gets its own service and view.
    private val ime = Robolectric.setupService(VoiceIme::class.java)
    private val view = ime.onCreateInputView()
    private val wave = view.tree().filterIsInstance<WaveView>().single()
    private val mic = view.tree().filterIsInstance<Button>().single { it.text == "Mic" }
    // The language button is the only button not labelled "Mic".
    private val lang = view.tree().filterIsInstance<Button>().single { it.text != "Mic" }

    /** Focuses a new field of the app [pkg]; its editable holds what the keyboard commits. */
    private fun field(pkg: String) = BaseInputConnection(View(c), true).also {
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(it, EditorInfo().apply { packageName = pkg })
    }

    // VoiceIme reuses one recognizer, so the latest one is the one it listens with.
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun say(raw: String) {
        mic.performClick()
        recognizer().triggerOnReadyForSpeech(Bundle())
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(raw))
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun dictationIsStyledForTheAppExpandedCommittedAndRemembered() {
        Personal.setSnippets(c, listOf("my sign" to "Asha R"))
        val mail = field("com.google.android.gm")
        mic.performClick()
        // Before any swap the recognizer is asked for en-IN.
        assertEquals("en-IN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer().triggerOnReadyForSpeech(Bundle())
        recognizer().triggerOnRmsChanged(6f)
        assertEquals(WaveView.Mode.Listening, wave.mode)
        recognizer().triggerOnEndOfSpeech()
        assertEquals(WaveView.Mode.Working, wave.mode)
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                arrayListOf("hi priya the report is ready full stop thanks my sign", "other"))
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WaveView.Mode.Idle, wave.mode)
        // The email style puts the greeting on its own line, "my sign" is expanded, and the formal
        // tone adds the final full stop.
        assertEquals("Hi Priya,\n\nThe report is ready. Thanks Asha R.", mail.editable.toString())

        val chat = field("com.whatsapp")
        say("um ok i will come")
        assertEquals("Ok I will come", chat.editable.toString())
        // History lists the newest dictation first.
        assertEquals(listOf("Ok I will come", "Hi Priya,\n\nThe report is ready. Thanks Asha R."), Prefs.history(c))
    }

    @Test fun perAppEntryOrFixedToneDecidesAndErrorsCommitNothing() {
        // The entry's package differs from the field's only in case and still sets a formal tone,
        // hence the full stop.
        Personal.setStyles(c, JSONArray().put(JSONObject().put("app", "COM.WhatsApp").put("tone", "formal")))
        val chat = field("com.whatsapp")
        say("see you")
        assertEquals("See you.", chat.editable.toString())

        Prefs.setStyle(c, "fixed")
        Prefs.setTone(c, "casual")
        val mail = field("com.google.android.gm")
        say("dear team see you soon")
        // With a fixed casual tone the mail package keeps its email layout but gets no final full
        // stop.
        assertEquals("Dear Team,\n\nSee you soon", mail.editable.toString())

        val other = field("com.example.notes")
        mic.performClick()
        recognizer().triggerOnReadyForSpeech(Bundle())
        // The second tap stops listening; the error that follows commits nothing.
        mic.performClick()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idle()
        // A blank result also commits nothing, and the wave is back at Idle.
        say("   ")
        assertEquals(WaveView.Mode.Idle, wave.mode)
        assertEquals("", other.editable.toString())
        // Only the two earlier dictations were added to history.
        assertEquals(2, Prefs.history(c).size)
    }

    @Test fun languageButtonSwapsAndDictationFollows() {
        assertEquals("EN", lang.text)
        lang.performClick()
        assertEquals("हिं", lang.text)
        assertEquals("hi-IN" to "en-IN", Prefs.quickPair(c))
        val notes = field("com.example.notes")
        say("नमस्ते. कैसे हो")
        assertEquals("hi-IN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The spoken "." becomes "।" and a closing "।" is added.
        assertEquals("नमस्ते। कैसे हो।", notes.editable.toString())
    }
}
