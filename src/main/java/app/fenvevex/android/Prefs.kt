package app.fenvevex.android

import android.content.Context

/**
 * User settings, stored locally in private SharedPreferences.
 */
object Prefs {
    val languages = listOf(
        "en-IN" to "English (India) · Hinglish",
        "hi-IN" to "हिन्दी Hindi",
        "bn-IN" to "বাংলা Bengali",
        "mr-IN" to "मराठी Marathi",
        "ta-IN" to "தமிழ் Tamil",
        "te-IN" to "తెలుగు Telugu",
        "gu-IN" to "ગુજરાતી Gujarati",
        "kn-IN" to "ಕನ್ನಡ Kannada",
        "ml-IN" to "മലയാളം Malayalam",
        "pa-IN" to "ਪੰਜਾਬੀ Punjabi",
        "ur-IN" to "اردو Urdu",
        "en-US" to "English (US)",
        "en-GB" to "English (UK)",
    )

    /**
     * Shares the "fenvevex" file with Personal. Keys must stay distinct, and "style" here is
     * separate from "styles" there.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("fenvevex", Context.MODE_PRIVATE)

    fun language(c: Context): String =
        prefs(c).getString("lang", "en-IN")!!

    fun setLanguage(c: Context, v: String) =
        prefs(c).edit().putString("lang", v).apply()

    fun tone(c: Context): String = prefs(c).getString("tone", "casual")!!
    fun setTone(c: Context, v: String) = prefs(c).edit().putString("tone", v).apply()

    /** Primary language and its quick-swap partner. */
    fun quickPair(c: Context): Pair<String, String> {
        val a = language(c)
        // With no stored partner, a Hindi primary pairs with en-IN and any other primary with
        // hi-IN, so "ta-IN" gives ("ta-IN", "hi-IN").
        val b = prefs(c).getString("lang2", if (a.startsWith("hi")) "en-IN" else "hi-IN")!!
        return a to b
    }
    fun swapQuick(c: Context) {
        val (a, b) = quickPair(c)
        // Writes both keys, so a defaulted partner becomes stored; swapping ("en-IN", "hi-IN")
        // leaves lang hi-IN and lang2 en-IN.
        prefs(c).edit().putString("lang", b).putString("lang2", a).apply()
    }
    /**
     * Matches only the part before the first hyphen; an unmapped code such as "fr-FR" comes back
     * unchanged.
     */
    fun short(code: String): String = when (code.substringBefore('-')) {
        "hi" -> "हिं"; "en" -> "EN"; "bn" -> "বাং"; "mr" -> "मरा"
        "ta" -> "தமி"; "te" -> "తెలు"; "gu" -> "ગુજ"; "kn" -> "ಕನ್ನ"
        "ml" -> "മല"; "pa" -> "ਪੰਜਾ"; "ur" -> "اردو"; else -> code
    }

    /** Last dictations, newest first. */
    fun history(c: Context): List<String> =
        prefs(c).getString("history", "")!!.split("\u0001").filter { it.isNotBlank() }

    // Keeps at most the 30 most recent entries.
    fun addHistory(c: Context, text: String) {
        // The new text goes first, then anything past 30 entries drops off the old end; blank
        // entries are filtered out again on read.
        val next = (listOf(text) + history(c)).take(30)
        prefs(c).edit().putString("history", next.joinToString("\u0001")).apply()
    }

    fun clearHistory(c: Context) = prefs(c).edit().remove("history").apply()

    fun style(c: Context): String = prefs(c).getString("style", "auto")!!
    fun setStyle(c: Context, v: String) = prefs(c).edit().putString("style", v).apply()

    /**
     * Changes only the partner; the primary language stays as it is.
     */
    fun setSecond(c: Context, v: String) =
        prefs(c).edit().putString("lang2", v).apply()
}
