package app.fenvevex.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cross-device sync of dictionary / snippets / styles. The payload is encrypted with keys derived
 * from the sync code, so only devices with the code can read it. The light merge is union-only
 * (adds missing items, never deletes).
 */
object ShareSync {
    // The system property fenvevex.sync.url points sync at another server, such as the stand-in in stubs/.
    private val ENDPOINT: String get() = System.getProperty("fenvevex.sync.url") ?: "https://sync-service.example/api/sync"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("fenvevex_sync", Context.MODE_PRIVATE)
    /**
     * An empty code means sync is off.
     */
    fun code(c: Context): String = prefs(c).getString("code", "")!!
    fun lastSynced(c: Context): Long = prefs(c).getLong("last", 0L)
    fun lastError(c: Context): String = prefs(c).getString("error", "")!!

    /** Enable sync with [input], or generate a fresh code when input is null. Returns null on success,
     *  or an error message when a typed code doesn't look right. */
    fun turnOn(c: Context, input: String?): String? {
        val code = SyncCrypto.normalize(input ?: SyncCrypto.newCode())
            ?: return "That code doesn't look right. It's 16 letters and numbers, like 7KQ2-9MXD-AB3C-DEFG."
        // A new code starts with no sync time or error from the previous one.
        prefs(c).edit().putString("code", code).remove("error").remove("last").apply()
        return null
    }

    fun turnOff(c: Context, erase: Boolean) {
        // Read the code before clear() wipes it; the delete still needs it.
        val code = code(c)
        prefs(c).edit().clear().apply()
        if (erase && code.isNotEmpty()) Thread {
            try {
                SyncCrypto.keys(code)?.let {
                    val conn = URL("$ENDPOINT?id=${it.id}").openConnection() as HttpURLConnection
                    conn.requestMethod = "DELETE"
                    conn.connectTimeout = 10_000
                    // Reading responseCode sends the request. The result is ignored.
                    conn.responseCode; conn.disconnect()
                }
            } catch (_: Throwable) {}
        }.start()
    }

    private fun payload(c: Context): JSONObject {
        val snips = JSONArray().apply { Personal.snippets(c).forEach { put(JSONObject().put("trigger", it.first).put("text", it.second)) } }
        return JSONObject().put("v", 1)
            .put("dictionary", JSONArray(Personal.words(c)))
            .put("snippets", snips)
            .put("styles", Personal.styles(c))
    }

    private fun merge(c: Context, remote: JSONObject): Boolean {
        var changed = false
        // Words — union, case-insensitive dedupe.
        val words = Personal.words(c).toMutableList()
        // The check runs against the growing list, so a word repeated remotely is added once.
        remote.optJSONArray("dictionary")?.let { arr ->
            for (i in 0 until arr.length()) { val w = arr.getString(i); if (words.none { it.equals(w, true) }) { words.add(w); changed = true } }
        }
        // Snippets — union by trigger, case-insensitive.
        val snips = Personal.snippets(c).toMutableList()
        // Blank triggers are skipped. Remote text for an existing trigger is ignored.
        remote.optJSONArray("snippets")?.let { arr ->
            for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); val t = o.optString("trigger"); if (t.isNotBlank() && snips.none { it.first.equals(t, true) }) { snips.add(t to o.optString("text")); changed = true } }
        }
        // Styles — per-app union, local wins on a conflicting app. Added styles don't count as a change.
        val styles = Personal.styles(c)
        // have.add returns false for an app already held, so local entries win. Among duplicate
        // remote apps, the first one wins.
        val have = HashSet<String>(); for (i in 0 until styles.length()) have.add(styles.getJSONObject(i).optString("app").lowercase())
        remote.optJSONArray("styles")?.let { arr ->
            for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); val a = o.optString("app").lowercase(); if (have.add(a)) { styles.put(o) } }
        }
        Personal.setWords(c, words)
        Personal.setSnippets(c, snips)
        Personal.setStyles(c, styles)
        // Only new words and snippets set this, so a style-only merge reports false.
        return changed
    }

    private fun same(a: JSONObject, b: JSONObject): Boolean {
        // A missing array compares as an empty set. Order and duplicates are ignored.
        fun set(o: JSONObject, k: String, f: (Any) -> String) = o.optJSONArray(k)?.let { arr -> (0 until arr.length()).map { f(arr.get(it)) }.toSet() } ?: emptySet()
        val dw = { o: Any -> o.toString().lowercase() }
        val ds = { o: Any -> val x = o as JSONObject; "${x.optString("trigger").lowercase()}\u0001${x.optString("text")}" }
        val ss = { o: Any -> val x = o as JSONObject; "${x.optString("app").lowercase()}\u0001${x.optString("tone")}" }
        return set(a, "dictionary", dw) == set(b, "dictionary", dw) &&
               set(a, "snippets", ds) == set(b, "snippets", ds) &&
               set(a, "styles", ss) == set(b, "styles", ss)
    }

    /** Pull → merge → push. Runs on a background thread; calls [done] with true if remote words or snippets were added locally. */
    fun syncNow(c: Context, done: (Boolean) -> Unit = {}) {
        // With no code, this returns without calling done.
        val code = code(c); if (code.isEmpty()) return
        val app = c.applicationContext
        Thread {
            var changed = false; var err: String? = null
            try {
                val keys = SyncCrypto.keys(code) ?: throw IllegalStateException("Sync code is invalid.")
                // GET the remote blob (404 just means it's empty so far)
                val get = URL("$ENDPOINT?id=${keys.id}").openConnection() as HttpURLConnection
                get.connectTimeout = 10_000; get.readTimeout = 15_000
                val remote = try { when (get.responseCode) {
                    200 -> { val body = get.inputStream.bufferedReader().use { it.readText() }
                             val sealed = JSONObject(body).getString("data")
                             val json = SyncCrypto.open(keys, sealed) ?: throw IllegalStateException("The synced data couldn't be unlocked with this code.")
                             JSONObject(json) }
                    404 -> null
                    else -> throw IllegalStateException("Couldn't reach Fenvevex sync. It'll retry.")
                } } finally { get.disconnect() }
                if (remote != null) changed = merge(app, remote)
                // PUT the merged result back so other devices pick it up
                val local = payload(app)
                // Skip the upload when the merged data matches the remote blob as unordered sets,
                // so an unchanged sync doesn't rewrite it. A 404 always uploads.
                if (remote == null || !same(local, remote)) {
                    val put = URL(ENDPOINT).openConnection() as HttpURLConnection
                    put.requestMethod = "PUT"; put.doOutput = true; put.connectTimeout = 10_000
                    put.setRequestProperty("Content-Type", "application/json")
                    val body = JSONObject().put("id", keys.id).put("data", SyncCrypto.seal(keys, local.toString())).toString().toByteArray()
                    try {
                        put.outputStream.use { it.write(body) }
                        if (put.responseCode != 200) throw IllegalStateException("Couldn't save to Fenvevex sync. It'll retry.")
                    } finally { put.disconnect() }
                }
            } catch (t: Throwable) { err = t.message ?: "Couldn't sync." }
            // On failure, the old "last" stamp is kept and only the error is recorded.
            prefs(app).edit().apply { if (err == null) putLong("last", System.currentTimeMillis()).remove("error") else putString("error", err) }.apply()
            // Called on the worker thread, including after an error. It can be true even when the
            // upload failed.
            done(changed)
        }.start()
    }
}
