/*
 * One Robolectric walk through the settings screen: it seeds a history entry, builds MainActivity,
 * finds views by type in layout order, then sets spinners and fields, taps buttons and checks both
 * stored values and texts on screen. It ends by trying sync with a rejected code and then with a
 * lowercase, spaced one.
 */
package app.fenvevex.android

import android.Manifest
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun settingsAreChosenSavedClearedAndSyncTurnsOn() {
        Prefs.addHistory(RuntimeEnvironment.getApplication(), "Ok I will come")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // views is taken once, while texts() walks the tree again each call, so it sees what
        // refresh wrote since.
        val views = a.window.decorView.tree()
        fun texts() = a.window.decorView.tree().filterIsInstance<TextView>().map { it.text.toString() }
        fun tap(label: String) = views.filterIsInstance<Button>().single { it.text == label }.performClick()
        // Order follows onCreate: language, quick-swap, style (skipped) and tone spinners; then
        // words, expansions, styles and sync code fields.
        val (language, partner, _, tone) = views.filterIsInstance<Spinner>()
        val (words, snippets, styles, code) = views.filterIsInstance<EditText>()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertTrue("Ok I will come" in texts())

        assertEquals(0, language.selectedItemPosition)
        assertEquals(1, partner.selectedItemPosition)
        language.setSelection(Prefs.languages.indexOfFirst { it.first == "ta-IN" })
        tone.setSelection(2)
        words.setText("iPhone\n\n Fenvevex ")
        snippets.setText("my email = asha@example.in\nno equals sign")
        styles.setText("com.whatsapp = formal")
        tap("Save")
        tap("Clear history")
        // Runs queued main-thread work, so the spinner selection callbacks have stored their
        // values before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing ta-IN as the language keeps hi-IN as the quick-swap partner.
        assertEquals("ta-IN" to "hi-IN", Prefs.quickPair(a))
        assertEquals("prompt", Prefs.tone(a))
        assertEquals(listOf("iPhone", "Fenvevex"), Personal.words(a))
        // The line with no '=' was dropped on Save.
        assertEquals(listOf("my email" to "asha@example.in"), Personal.snippets(a))
        assertEquals("""[{"app":"com.whatsapp","tone":"formal"}]""", Personal.styles(a).toString())
        assertEquals(emptyList<String>(), Prefs.history(a))
        assertTrue("Ok I will come" !in texts())

        assertTrue("Sync: off" in texts())
        // This code is rejected, and the error stays in the status line because MainActivity sets
        // it after refresh.
        code.setText("7KQ2-9MXD-AB3C-DEFU")
        tap("Turn on sync")
        assertTrue(texts().any { it.startsWith("That code doesn't look right.") })
        code.setText("7kq2 9mxd ab3c defg")
        tap("Turn on sync")
        // Lowercase and spaces are normalised to 16 uppercase characters, shown grouped with
        // "never" for the last sync.
        assertEquals("7KQ29MXDAB3CDEFG", ShareSync.code(a))
        assertTrue("Sync code 7KQ2-9MXD-AB3C-DEFG\nLast synced: never" in texts())
    }
}
