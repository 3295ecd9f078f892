/*
 * Drives the app through Driver with page messages and viewer-host requests that break one rule
 * each, then checks that nothing changed, and finally checks that a well-formed message does take
 * effect. Each test builds its own Driver, which closes after the test. Effects are read from
 * connected, ChatSession.snapshot and the intercepted responses.
 */
package ovh.sata.q2jump

import example.Driver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checks that page messages and viewer-host requests pass before the app acts on them. */
@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {
    private val app = Driver()

    @After fun close() = app.close()

    @Test
    fun controlMessagesAreCheckedForSizeTypeOriginAndFrame() {
        val join = """{"type":"session","active":true}"""
        // The valid join, padded with a 512-character field, is refused for size alone.
        app.page("Q2JumpAndroid", join.dropLast(1) + ",\"pad\":\"" + "x".repeat(512) + "\"}")
        // "true" as a string, not a boolean.
        app.page("Q2JumpAndroid", """{"type":"session","active":"true"}""")
        app.page("Q2JumpAndroid", join, origin = "https://elsewhere.example")
        app.page("Q2JumpAndroid", join, mainFrame = false)
        app.page("Q2JumpAndroid", "not json")
        // None of the five variants turned the session active.
        assertFalse(app.connected)
        app.page("Q2JumpAndroid", join)
        assertTrue(app.connected)
    }

    @Test
    fun chatMessagesAreCheckedForSizeAndFieldTypes() {
        app.page("Q2JumpAndroid", """{"type":"session","active":true}""")
        val state = """{"type":"chatState","session":"%s","title":"T","nickname":"me","canSend":true}"""
        // The session name is 129 characters long.
        app.page("Q2JumpChat", state.format("s".repeat(129)))
        app.page("Q2JumpChat", """{"type":"chatState","session":"s1","title":"T","nickname":"me","canSend":"yes"}""")
        assertNull(ChatSession.snapshot.session)
        app.page("Q2JumpChat", state.format("s1"))
        assertEquals("s1", ChatSession.snapshot.session)
        app.page("Q2JumpChat", """{"type":"chatLine","session":"s1","text":"${"a".repeat(16_384)}"}""")
        app.page("Q2JumpChat", """{"type":"chatLine","session":"s1","text":"${"a".repeat(2_049)}"}""")
        app.page("Q2JumpChat", """{"type":"chatLine","session":"other","text":"hi"}""")
        // A 16,384-character line, a 2,049-character line and a line for another session all leave
        // the list empty.
        assertTrue(ChatSession.snapshot.lines.isEmpty())
    }

    @Test
    fun viewerHostServesOnlySafeLocalPaths() {
        assertEquals(200, app.request("index.html")!!.statusCode)
        // An absent file, a parent segment, a dot segment and an encoded NUL each get an explicit
        // 404, never null.
        for (path in listOf("missing.js", "a/../index.html", "./index.html", "index.html%00")) {
            assertEquals(path, 404, app.request(path)!!.statusCode)
        }
        assertEquals(404, app.requestUrl("https://viewer.example:8443/index.html")!!.statusCode)
        // null means the request for another host is not intercepted at all.
        assertNull(app.requestUrl("https://cdn.example/lib.js"))
        // The status endpoint answers only a plain subresource GET: a main-frame request, a POST,
        // a query string and a traversal under files/ all get 404.
        assertEquals(404, app.request("__android_demo__/status", mainFrame = true)!!.statusCode)
        assertEquals(404, app.request("__android_demo__/status", method = "POST")!!.statusCode)
        assertEquals(404, app.request("__android_demo__/status?x=1")!!.statusCode)
        assertEquals(404, app.request("__android_demo__/files/../../shared_prefs/chat.xml")!!.statusCode)
    }
}
