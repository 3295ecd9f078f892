/*
 * Checks ChatSessionStore's text rules directly, then drives ChatSession through Driver to see
 * when a send reaches the page, how long a request stays pending, and what happens to the draft
 * afterwards. Sends are counted from the replies posted toward the page.
 */
package ovh.sata.q2jump

import android.widget.Button
import example.Driver
import example.findViews
import java.time.Duration
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Intent

/** How chat text is normalised and how a request is refused, timed out and settled. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val app = Driver()

    @After fun close() = app.close()

    private fun join() {
        app.join()
        // Answers the notification dialog that joining raises, denying it.
        app.permission(false)
    }

    private fun sends() = SupportLibReflectionUtil.replies.count { it.text.contains("\"sendChat\"") }

    @Test
    fun chatTextIsNormalised() {
        // The non-breaking space and outer whitespace are trimmed, and the curly apostrophe
        // becomes ASCII.
        assertEquals("it's", ChatSessionStore.normalizeChatText("\u00A0 it’s \n"))
        // Each is refused: empty, blank, 121 characters, a double quote, a backslash, a dollar
        // sign, and non-ASCII.
        for (text in listOf("", "   ", "a".repeat(121), "say \"hi\"", "a\\b", "\$5", "héllo")) {
            assertNull(text, ChatSessionStore.normalizeChatText(text))
        }
    }

    @Test
    fun badTextAndPendingRequestsSendNothing() {
        join()
        ChatSession.setDraft("s1", "\$\$")
        assertNull(ChatSession.submit("s1"))
        assertEquals("Use 1–120 plain ASCII characters, without double quotes, backslashes or $.", ChatSession.snapshot.status)
        ChatSession.setDraft("s1", "gg")
        ChatSession.submit("s1")
        // A second submit while one is pending returns null, as does a submit for a session that
        // is not current.
        assertNull(ChatSession.submit("s1"))
        assertNull(ChatSession.submit("other"))
        assertEquals(1, sends())
    }

    @Test
    fun unconfirmedRequestTimesOutAfterFiveSecondsAndKeepsTheDraft() {
        join()
        ChatSession.setDraft("s1", "gg")
        val request = ChatSession.submit("s1")!!
        // At 4,999 ms the request is still pending. One more millisecond clears it, so the limit
        // is 5,000 ms.
        app.idle(Duration.ofMillis(4_999))
        assertEquals(request, ChatSession.snapshot.pending)
        app.idle(Duration.ofMillis(1))
        assertNull(ChatSession.snapshot.pending)
        assertEquals("No confirmation from the viewer. Check chat before retrying; your message may have been queued.", ChatSession.snapshot.status)
        assertEquals("gg", ChatSession.snapshot.draft)
        // An acceptance arriving after the timeout still leaves the draft alone.
        app.page("Q2JumpChat", """{"type":"chatResult","session":"s1","requestId":"${request.requestId}","accepted":true}""")
        assertEquals("gg", ChatSession.snapshot.draft)
    }

    @Test
    fun draftEditedWhilePendingIsKept() {
        join()
        ChatSession.setDraft("s1", "gg")
        val request = ChatSession.submit("s1")!!
        // The edit made while the request is pending outlives its acceptance.
        ChatSession.setDraft("s1", "gg wp")
        app.page("Q2JumpChat", """{"type":"chatResult","session":"s1","requestId":"${request.requestId}","accepted":true}""")
        assertEquals("gg wp", ChatSession.snapshot.draft)
    }

    @Test
    fun chatWindowOfAnotherSessionCannotSend() {
        join()
        // The window is opened for "old" while "s1" is the current session.
        val intent = Intent(app.application, ChatActivity::class.java).putExtra("session", "old")
        val chat = app.launchChat(intent)
        ChatSession.setDraft("s1", "gg")
        val send = chat.findViews<Button>().single()
        assertFalse(send.isEnabled)
        send.performClick()
        assertEquals(0, sends())
    }
}
