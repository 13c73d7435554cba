/*
 * Picks a writing style from the focused app's package name by checking fixed sets of known
 * packages. The result carries a tone, an email flag and a bullet prefix.
 */
package app.fenvevex.android

/**
 * Which writing style to use in whichever app is currently focused.
 * A pure offline map on the foreground package name.
 */
object AppStyle {

    /**
     * The email flag is true only for the email set, and only the AI set uses a hyphen bullet.
     */
    data class Style(val tone: String, val email: Boolean, val bullet: String)

    private val email = setOf(
        "com.google.android.gm", "com.microsoft.office.outlook",
        "com.yahoo.mobile.client.android.mail", "ch.protonmail.android",
        "com.samsung.android.email.provider",
    )
    private val formal = setOf(
        "com.linkedin.android", "com.google.android.apps.docs.editors.docs",
        "com.microsoft.office.word", "com.microsoft.teams", "com.slack",
    )
    private val ai = setOf(
        "com.openai.chatgpt", "com.anthropic.claude", "com.google.android.apps.bard",
        "ai.perplexity.app.android", "com.microsoft.copilot",
    )
    private val casual = setOf(
        "com.whatsapp", "com.whatsapp.w4b", "com.instagram.android",
        "org.telegram.messenger", "com.snapchat.android", "com.facebook.orca",
        "com.google.android.apps.messaging", "com.twitter.android",
    )

    /**
     * Sets are tested top to bottom and the first match wins. A null or unlisted package gets the
     * same casual style as the casual set.
     */
    fun forApp(pkg: String?): Style = when (pkg) {
        in email -> Style("formal", true, "• ")
        in formal -> Style("formal", false, "• ")
        in ai -> Style("prompt", false, "- ")
        in casual -> Style("casual", false, "• ")
        else -> Style("casual", false, "• ")
    }
}
