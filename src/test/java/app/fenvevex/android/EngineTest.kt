/*
 * Robolectric tests of Engine.cleanText, mostly through clean, which fixes the language to en-IN
 * and defaults to casual tone, no email layout and a "• " bullet. They cover filler and repeat
 * removal, capitals, spoken punctuation, bullets, which tones add a final full stop, the email
 * greeting line and punctuation for other languages.
 */
package app.fenvevex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private fun clean(raw: String, tone: String = "casual", email: Boolean = false, bullet: String = "• ") =
        Engine.cleanText(raw, "en-IN", tone, email, bullet)

    @Test fun fillersAndRepeatsGoAndSentencesAreCapitalised() {
        // Checked first, so a false loaded flag fails here rather than as wrong text below.
        assertTrue(Engine.loaded)
        assertEquals("So I think the plan works", clean("um so i think the the plan works"))
        // Repeats are dropped across case ("we We"), and the comma after a filler goes with it.
        assertEquals("Well we go", clean("Uh, well hmm we We go"))
        // Letters such as é and an emoji pass through, and "über" after a spoken full stop is
        // capitalised to "Über".
        assertEquals("It works! Then é 😀 stays. Über ok", clean("it works! then é 😀 stays full stop über ok"))
    }

    @Test fun spokenMarksJoinTheWordBeforeAndBulletsStartLines() {
        assertEquals("Yes, sure. Why?", clean("yes comma sure full stop why question mark"))
        // With prompt tone and a "- " bullet, each spoken bullet starts a new line, and the final
        // full stop follows the last item.
        assertEquals("Groceries\n- Milk\n- Eggs.", clean("groceries bullet point milk bullet point eggs", "prompt", bullet = "- "))
        assertEquals("• Tea", clean("bullet point tea"))
    }

    @Test fun formalAndPromptEndInAFullStopCasualDoesNot() {
        assertEquals("See you.", clean("see you", "formal"))
        assertEquals("See you", clean("see you", "casual"))
        assertEquals("Really?", clean("really question mark", "prompt"))
        // In email layout a lone formal greeting ends in a comma, with no full stop.
        assertEquals("Dear Ravi,", clean("dear ravi", "formal", email = true))
    }

    @Test fun emailGreetingGetsItsOwnLine() {
        assertEquals("Hi Priya,\n\nThe report is ready. Can you check it?",
            clean("hi priya the report is ready full stop can you check it question mark", "formal", email = true))
        // Without the email flag the greeting stays in the sentence.
        assertEquals("Hi priya the report is ready.", clean("hi priya the report is ready", "formal"))
    }

    @Test fun indicLanguagesGetTheirOwnMarks() {
        // Two-argument calls use cleanText's defaults; Hindi and Urdu get their own stops,
        // question mark and comma, while "3.5" keeps its point.
        assertEquals("मैं घर जा रहा हूँ। फिर मिलेंगे।", Engine.cleanText("मैं घर जा रहा हूँ. फिर मिलेंगे", "hi-IN"))
        assertEquals("آپ کیسے ہیں؟ ٹھیک، شکریہ۔", Engine.cleanText("آپ کیسے ہیں? ٹھیک, شکریہ", "ur-IN"))
        assertEquals("Vanakkam 3.5 naal.", Engine.cleanText("vanakkam 3.5 naal", "ta-IN"))
    }
}
