/*
 * Robolectric tests on the application context: pure helpers (AppStyle.forApp, Prefs.short,
 * SyncCrypto) are checked by their outputs, and stored rules (Personal, Prefs) by writing values
 * and reading them back.
 */
package app.fenvevex.android

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind dictation and sync: app styles, expansions and casing, languages, history, sync crypto. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test fun appStyleChecksEmailThenFormalThenAiElseCasual() {
        // The mail package gets the email flag, the AI package prompt tone with "- " bullets, and
        // any other package or null the casual "• " style.
        assertEquals(AppStyle.Style("formal", true, "• "), AppStyle.forApp("com.google.android.gm"))
        assertEquals(AppStyle.Style("formal", false, "• "), AppStyle.forApp("com.slack"))
        assertEquals(AppStyle.Style("prompt", false, "- "), AppStyle.forApp("com.openai.chatgpt"))
        assertEquals(AppStyle.Style("casual", false, "• "), AppStyle.forApp("com.whatsapp"))
        assertEquals(AppStyle.Style("casual", false, "• "), AppStyle.forApp(null))
    }

    @Test fun expansionsAreWholeTextWordBoundedAndChainedThenWordsRecase() {
        Personal.setSnippets(c, listOf("sig" to "thanks, teamname", "teamname" to "the Fenvevex team", "my email" to "asha@example.in"))
        Personal.setWords(c, listOf("iPhone"))
        // The whole text matches its trigger ignoring case and the final full stop, and the result
        // takes no full stop.
        assertEquals("asha@example.in", Personal.apply(c, "My email."))
        // "sig" expands to text containing "teamname", which expands again; "IPHONE" takes the
        // dictionary's casing.
        assertEquals("Send my iPhone notes, thanks, the Fenvevex team", Personal.apply(c, "Send my IPHONE notes, sig"))
        // "signal" is left alone because "sig" matches only a whole word.
        assertEquals("signal, asha@example.in", Personal.apply(c, "signal, my email"))
        // Broken JSON written straight into the "snippets" key makes snippets() empty and apply
        // leave the text as it is.
        c.getSharedPreferences("fenvevex", Context.MODE_PRIVATE).edit().putString("snippets", "[{\"trigger\":1}").commit()
        assertEquals(emptyList<Pair<String, String>>(), Personal.snippets(c))
        assertEquals("my email", Personal.apply(c, "my email"))
    }

    @Test fun quickPairDefaultsAndSwaps() {
        // Pair starts as (en-IN, hi-IN); a swap exchanges the halves, setLanguage replaces the
        // first and setSecond the second, so the last swap gives (ur-IN, ta-IN).
        assertEquals("en-IN" to "hi-IN", Prefs.quickPair(c))
        Prefs.swapQuick(c)
        assertEquals("hi-IN" to "en-IN", Prefs.quickPair(c))
        Prefs.setLanguage(c, "ta-IN")
        assertEquals("ta-IN" to "en-IN", Prefs.quickPair(c))
        Prefs.setSecond(c, "ur-IN")
        Prefs.swapQuick(c)
        assertEquals("ur-IN" to "ta-IN", Prefs.quickPair(c))
        assertEquals("اردو", Prefs.short(Prefs.language(c)))
        // A known language prefix gives its short label ("en-GB" gives "EN"); an unknown code
        // comes back unchanged.
        assertEquals("EN", Prefs.short("en-GB"))
        assertEquals("xx-YY", Prefs.short("xx-YY"))
    }

    @Test fun historyIsNewestFirstCappedAndCleared() {
        (1..32).forEach { Prefs.addHistory(c, "note $it") }
        val h = Prefs.history(c)
        assertEquals(30, h.size)
        assertEquals("note 32", h.first())
        assertEquals("note 3", h.last())
        Prefs.clearHistory(c)
        assertEquals(emptyList<String>(), Prefs.history(c))
    }

    @Test fun syncCodesNormaliseAndOnlyTheRightCodeOpensAnUnalteredBlob() {
        // Dashes and spaces go and letters are uppercased; by the next case I, L and i read as 1,
        // O and o as 0.
        assertEquals("7KQ29MXDAB3CDEFG", SyncCrypto.normalize("7kq2-9mxd ab3c-defg"))
        assertEquals("1100ABCDEFGH1JKM", SyncCrypto.normalize("ILOo-abcd-efgh-ijkm"))
        // This code and a 12-character one are both rejected with null.
        assertNull(SyncCrypto.normalize("7KQ2-9MXD-AB3C-DEFU"))
        assertNull(SyncCrypto.normalize("7KQ2-9MXD-AB3C"))
        val code = SyncCrypto.newCode()
        assertEquals(code, SyncCrypto.normalize(code))
        val keys = SyncCrypto.keys(code)!!
        // A non-ASCII payload survives seal and open; keys from another code, or one changed
        // character at index 20, make open give null.
        val blob = SyncCrypto.seal(keys, "{\"v\":1,\"dictionary\":[\"चाय\"]}")
        assertEquals("{\"v\":1,\"dictionary\":[\"चाय\"]}", SyncCrypto.open(keys, blob))
        assertNull(SyncCrypto.open(SyncCrypto.keys("7KQ2-9MXD-AB3C-DEFG")!!, blob))
        val altered = blob.toCharArray().also { it[20] = if (it[20] == 'A') 'B' else 'A' }.concatToString()
        assertNull(SyncCrypto.open(keys, altered))
    }
}
