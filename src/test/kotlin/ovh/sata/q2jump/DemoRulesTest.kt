/*
 * Checks that the demo download refuses a tampered or wrongly sized archive served by DemoHost,
 * and that DemoStore's constructor rejects a manifest that breaks its URL, digest or path rules.
 * After each failed prepare, the status reports not ready and no demo file is served.
 */
package ovh.sata.q2jump

import example.Driver
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DemoHost

/** The demo download's refusals: a bad manifest, and an archive of the wrong size or digest. */
@RunWith(RobolectricTestRunner::class)
class DemoRulesTest {
    private val app = Driver()

    @After fun close() = app.close()

    private fun prepareFails(message: String) {
        // A failed prepare answers 503 with the reason in the "error" field.
        val reply = app.request("__android_demo__/prepare")!!
        assertEquals(503, reply.statusCode)
        assertEquals(message, JSONObject(reply.data.readBytes().decodeToString()).getString("error"))
        assertFalse(JSONObject(app.request("__android_demo__/status")!!.data.readBytes().decodeToString()).getBoolean("ready"))
        assertEquals(404, app.request("__android_demo__/files/maps/a.bsp")!!.statusCode)
    }

    @Test
    fun archiveWithAnotherDigestIsRefused() {
        // One byte in the middle is changed while the size stays the same.
        DemoHost.body = DemoHost.archive.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        prepareFails("The demo failed its SHA-256 integrity check.")
    }

    @Test
    fun archiveOfAnotherSizeIsRefused() {
        // One extra byte. With sendLength off, the same body gives the over-size message instead.
        DemoHost.body = DemoHost.archive + 0
        prepareFails("The demo download has an unexpected size.")
        DemoHost.sendLength = false
        prepareFails("The demo download or file exceeds its expected size.")
        // One byte short.
        DemoHost.body = DemoHost.archive.copyOf(DemoHost.archive.size - 1)
        prepareFails("The demo download or file is incomplete.")
    }

    @Test
    fun manifestOutsideTheRulesIsRefused() {
        val sha = "a".repeat(64)
        val file = DemoFile("maps/a.bsp", "maps/a.bsp", 1, sha)
        val root = File(app.application.noBackupFilesDir, "demo")
        // Defaults form a valid store, so store() itself must not throw.
        fun store(url: String = "https://localhost/demo.zip", digest: String = sha, files: List<DemoFile> = listOf(file)) =
            DemoStore(root, DemoArchive(url, 10, digest), files)
        store()
        // Refused: plain http, an explicit port, user info, and a fragment.
        for (url in listOf("http://localhost/demo.zip", "https://localhost:8443/demo.zip", "https://user@localhost/demo.zip", "https://localhost/demo.zip#x")) {
            assertThrows(url, IllegalArgumentException::class.java) { store(url = url) }
        }
        // The same digest in uppercase hex is refused.
        assertThrows(IllegalArgumentException::class.java) { store(digest = sha.uppercase()) }
        // Two entries for the same path, differing only in entry name.
        assertThrows(IllegalArgumentException::class.java) { store(files = listOf(file, file.copy(entryName = "b"))) }
        // Refused: a parent segment, an empty segment, a leading slash, and a backslash.
        for (path in listOf("../a", "a//b", "/a", "a\\b")) {
            assertThrows(path, IllegalArgumentException::class.java) { store(files = listOf(file.copy(path = path))) }
        }
    }
}
