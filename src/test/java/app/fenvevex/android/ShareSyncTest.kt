/*
 * Runs ShareSync against a local SyncServer started on a free port before each test, putting its
 * URL in the fenvevex.sync.url property and clearing it afterwards. sync() waits on a latch for
 * syncNow's callback and returns its changed flag; newDevice clears both preference files so the
 * same process acts as a second device; status() reads the HTTP code the server gives for an id.
 * Tests cover open sockets after repeated syncs, two devices merging, a blob this code cannot
 * open, and erase on turn-off.
 */
package app.fenvevex.android

import android.content.Context
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShareSyncTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var url: String

    @Before fun startServer() {
        // Port 0 lets the system choose a free port, read back from the server's address.
        server = SyncServer.start(0)
        url = "http://127.0.0.1:${server.address.port}/api/sync"
        System.setProperty("fenvevex.sync.url", url)
    }

    @After fun stopServer() {
        System.clearProperty("fenvevex.sync.url")
        server.stop(0)
    }

    /** Syncs as the settings screen does and waits for done. */
    private fun sync(): Boolean {
        val latch = CountDownLatch(1)
        var changed = false
        // countDown and await order the callback's write of changed before the read below.
        ShareSync.syncNow(c) { changed = it; latch.countDown() }
        // Fails after 60 seconds instead of hanging if the callback never comes.
        assertTrue(latch.await(60, TimeUnit.SECONDS))
        return changed
    }

    private fun newDevice() = listOf("fenvevex", "fenvevex_sync").forEach {
        c.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun status(id: String) = (URL("$url?id=$id").openConnection() as HttpURLConnection).responseCode

    /**
     * Counts this process's file descriptors under /proc/self/fd that link to sockets; a link that
     * can't be read counts as not a socket.
     */
    private fun sockets() = File("/proc/self/fd").listFiles()!!.count { runCatching { Files.readSymbolicLink(it.toPath()).toString().startsWith("socket:") }.getOrDefault(false) }

    @Test fun repeatedSyncsLeaveNoConnectionOpen() {
        ShareSync.turnOn(c, null)
        val before = sockets()
        repeat(5) { Personal.setWords(c, listOf("word$it")); sync() }
        val deadline = System.currentTimeMillis() + 10_000
        // Allows up to ten seconds for the socket count to fall back to where it started.
        while (sockets() > before && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(sockets() <= before)
    }

    @Test fun twoDevicesWithOneCodeEndWithTheUnion() {
        val code = "7KQ2-9MXD-AB3C-DEFG"
        assertEquals(null, ShareSync.turnOn(c, code))
        Personal.setWords(c, listOf("Fenvevex"))
        Personal.setSnippets(c, listOf("addr" to "12 MG Road"))
        Personal.setStyles(c, JSONArray().put(JSONObject().put("app", "com.slack").put("tone", "casual")))
        // The first device reports no change, and its upload leaves a blob the server returns 200
        // for.
        assertEquals(false, sync())
        assertEquals(200, status(SyncCrypto.keys(code)!!.id))

        newDevice()
        assertEquals(null, ShareSync.turnOn(c, "7kq2 9mxd ab3c defg"))
        Personal.setWords(c, listOf("chai"))
        // The second device gets the first device's data: words are its own first, then the remote
        // ones.
        assertEquals(true, sync())
        assertEquals(listOf("chai", "Fenvevex"), Personal.words(c))
        assertEquals(listOf("addr" to "12 MG Road"), Personal.snippets(c))
        assertEquals("com.slack", Personal.styles(c).getJSONObject(0).getString("app"))
        assertTrue(ShareSync.lastSynced(c) > 0)
        // A good sync leaves lastError as "".
        assertEquals("", ShareSync.lastError(c))
    }

    @Test fun aBlobThisCodeCantOpenKeepsTheStampAndEraseRemovesIt() {
        val code = SyncCrypto.newCode()
        val id = SyncCrypto.keys(code)!!.id
        ShareSync.turnOn(c, code)
        sync()
        val stamp = ShareSync.lastSynced(c)
        // Sealed with another code's keys, then put under this code's id so it replaces the good
        // blob.
        val other = SyncCrypto.seal(SyncCrypto.keys("7KQ2-9MXD-AB3C-DEFG")!!, "{}")
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"; doOutput = true
            outputStream.use { it.write(JSONObject().put("id", id).put("data", other).toString().toByteArray()) }
            assertEquals(200, responseCode)
        }
        sync()
        assertEquals("The synced data couldn't be unlocked with this code.", ShareSync.lastError(c))
        // A failed unlock reports the error and keeps the earlier lastSynced stamp.
        assertEquals(stamp, ShareSync.lastSynced(c))

        ShareSync.turnOff(c, erase = true)
        assertEquals("", ShareSync.code(c))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds until the erased id gives 404.
        while (status(id) != 404 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(404, status(id))
    }
}
