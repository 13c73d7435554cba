package app.fenvevex.android

/**
 * Bridge to the native clean/punctuate core in the fenvevex_android library.
 */
object Engine {
    /**
     * A failed library load is caught rather than thrown. loaded then stays false, and cleanText
     * returns the trimmed raw text.
     */
    val loaded: Boolean = runCatching { System.loadLibrary("fenvevex_android") }.isSuccess

    @JvmStatic private external fun clean(raw: String, optionsJson: String): String
    @JvmStatic private external fun punctuate(text: String, languageCode: String): String

    /**
     * Clean a raw dictation for anything typed anywhere (the default: chat,
     * email, notes, any field). Style-aware.
     */
    fun cleanText(
        raw: String,
        language: String,
        tone: String = "casual",
        email: Boolean = false,
        bullet: String = "• ",
    ): String {
        if (!loaded || raw.isBlank()) return raw.trim()
        // "hi-IN" becomes "hi"; a code without a hyphen is kept whole.
        val lang = language.substringBefore('-')
        // Indic languages only get capitalised and punctuated; the rest go
        // through the full styled clean pass.
        val cleaned = if (lang in setOf("hi", "bn", "mr", "ta", "te", "gu", "kn", "ml", "pa", "ur", "ne")) {
            var s = raw.trim()
            if (s.isNotEmpty()) {
                s = s.replaceFirstChar { it.uppercase() }
            }
            // The full stop is skipped if the text already ends in ., !, ?, "।", "۔" or a comma.
            if (s.isNotEmpty() && s.last() !in ".!?।۔,") s += "."
            punctuate(s, lang)
        } else {
            // "regional" is fixed to india whatever the language.
            val opts = """{"tone":"$tone","regional":"india","email":$email,"bullet":"$bullet"}"""
            clean(raw, opts)
        }
        // Never let the style layer eat the user's words.
        return cleaned.ifBlank { raw.trim() }
    }
}
