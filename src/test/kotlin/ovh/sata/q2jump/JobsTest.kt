/*
 * Exercises the app end to end through a Driver, one test per user job, each starting from the
 * launched main activity. Tests feed JSON messages from the page on the Q2JumpAndroid and
 * Q2JumpChat bridges, then check what reaches the page, the window flags, the notifications and
 * the shared ChatSession snapshot. JUnit builds a fresh instance, and so a fresh Driver, for each
 * test, and the Driver is closed after each one.
 */
package ovh.sata.q2jump

import android.app.Notification
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import example.Driver
import example.findViews
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/JOBS.md, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = Driver()

    @After fun close() = app.close()

    /**
     * Skips entries starting with "script", parses the text after the first ": " as JSON and keeps
     * objects whose type matches; for example, an entry such as x: {"type":"state"} yields one
     * object for sent("state").
     */
    private fun sent(type: String) = app.toPage().filter { !it.startsWith("script") }.map { JSONObject(it.substringAfter(": ")) }.filter { it.optString("type") == type }

    @Test
    fun startLoadsTheBundledViewer() {
        // Launching alone must load the viewer URL, and a main-frame request for the empty path
        // must be answered with 200 and a page naming the Q2JumpAndroid bridge.
        assertEquals("https://viewer.example/", shadowOf(app.webView).lastLoadedUrl)
        val page = app.request("", mainFrame = true)!!
        assertEquals(200, page.statusCode)
        assertTrue(page.data.readBytes().decodeToString().contains("Q2JumpAndroid"))
    }

    @Test
    fun bridgeAnswersStateAndKeepsTheScreenOnWhileActive() {
        app.page("Q2JumpAndroid", """{"type":"ready"}""")
        // A ready message must be answered with exactly one state message.
        assertEquals(1, sent("state").size)
        app.join()
        // Joining turns keepScreenOn on, and a session message with active false must turn it off
        // again.
        assertTrue(app.keepScreenOn)
        app.page("Q2JumpAndroid", """{"type":"session","active":false}""")
        assertFalse(app.keepScreenOn)
    }

    @Test
    fun fullscreenHidesBarsAndBackLeavesIt() {
        app.join()
        app.page("Q2JumpAndroid", """{"type":"fullscreen","enabled":true}""")
        assertTrue(app.fullscreen)
        // This read of toPage is discarded, and the single() check below requires exactly one
        // action message after it, the one Back produces.
        app.toPage()
        app.back()
        assertFalse(app.fullscreen)
        assertEquals("exitFullscreen", sent("action").single().getString("action"))
    }

    @Test
    fun pictureInPictureSendsItsActionsToThePage() {
        app.join()
        app.permission(false)
        app.page("Q2JumpAndroid", """{"type":"enterPip"}""")
        assertTrue(app.activity.isInPictureInPictureMode)
        // Once PiP is followed, the newest state message must carry pip true.
        app.followPip()
        assertTrue(sent("state").last().getBoolean("pip"))
        // Each of the three PiP actions must reach the page as exactly one action message carrying
        // its own name.
        for (action in listOf("previous", "next", "mute")) {
            app.pipAction(action)
            assertEquals(action, sent("action").single().getString("action"))
        }
    }

    @Test
    fun filePickerHandsContentUrisToThePage() {
        app.choose()
        app.pick("content://files/pak0.pak", "file:///sdcard/pak1.pak", "content://files/maps.pkz")
        assertEquals(listOf("content://files/pak0.pak", "content://files/maps.pkz"), app.picked!!.map { it.toString() })
    }

    @Test
    fun demoDownloadsChecksUnpacksAndServes() {
        // Status reports ready false before prepare; prepare must leave the demo ready within this
        // one request, after which a file of the archive is served by its path.
        assertFalse(JSONObject(app.request("__android_demo__/status")!!.data.readBytes().decodeToString()).getBoolean("ready"))
        val prepared = JSONObject(app.request("__android_demo__/prepare")!!.data.readBytes().decodeToString())
        assertTrue(prepared.getBoolean("ready"))
        assertEquals("Demo saved on this device.", prepared.getString("message"))
        assertEquals("Stand-in map for the demo download test.\n",
            app.request("__android_demo__/files/maps/a.bsp")!!.data.readBytes().decodeToString())
    }

    @Test
    fun chatBridgeSendsAndSettlesRequests() {
        app.join()
        app.page("Q2JumpChat", """{"type":"chatLine","session":"s1","text":"alice: hi"}""")
        // A chatLine for session s1 is appended to the shared snapshot's lines.
        assertEquals(listOf("alice: hi"), ChatSession.snapshot.lines)
        ChatSession.setDraft("s1", "gg")
        app.toPage()
        ChatSession.submit("s1")
        // Submitting the draft gg sends exactly one sendChat message carrying the text and a
        // requestId.
        val request = sent("sendChat").single()
        assertEquals("gg", request.getString("text"))
        // Echoing that requestId back with accepted true must set the queued status and clear the
        // draft.
        app.page("Q2JumpChat", """{"type":"chatResult","session":"s1","requestId":"${request.getString("requestId")}","accepted":true}""")
        assertEquals("Queued to the spectator session.", ChatSession.snapshot.status)
        assertEquals("", ChatSession.snapshot.draft)
    }

    @Test
    fun chatNotificationAsksPermissionThenPostsABubble() {
        app.join()
        // Joining requests a permission but posts no notification until it is granted.
        assertNotNull(shadowOf(app.activity).lastRequestedPermission)
        assertTrue(app.notifications().isEmpty())
        app.permission(true)
        // Once granted, exactly one notification carries bubble metadata, on the spectator-chat
        // channel, which must allow bubbles.
        val bubble = app.notifications().single { it.bubbleMetadata != null }
        assertEquals("spectator-chat", bubble.channelId)
        assertTrue(app.notificationManager.getNotificationChannel(bubble.channelId).canBubble())
    }

    @Test
    fun chatWindowShowsLinesAndSendsTheDraft() {
        app.join()
        app.permission(true)
        app.page("Q2JumpChat", """{"type":"chatLine","session":"s1","text":"alice: hi"}""")
        val chat = app.openBubble()!!
        assertTrue(chat.findViews<TextView>().any { it.text == "alice: hi" })
        app.toPage()
        // The chat window has one EditText and one Button; clicking sends the typed text as a
        // sendChat request, and the accepted result clears the field.
        chat.findViews<EditText>().single().setText("hello")
        chat.findViews<Button>().single().performClick()
        val request = sent("sendChat").single()
        assertEquals("hello", request.getString("text"))
        app.page("Q2JumpChat", """{"type":"chatResult","session":"s1","requestId":"${request.getString("requestId")}","accepted":true}""")
        assertEquals("", chat.findViews<EditText>().single().text.toString())
        app.page("Q2JumpAndroid", """{"type":"bubbleVideo","enabled":true}""")
        // With bubbleVideo enabled, stopping the main activity must move the WebView into the chat
        // window's video container.
        app.main.pause().stop()
        assertSame(chat.videoContainer, app.webView.parent)
    }

    @Test
    fun keepAliveServiceRunsUntilItsDisconnectAction() {
        app.join()
        app.permission(true)
        // Granting the permission must start exactly one service entry, whose notification is
        // ongoing.
        assertEquals(listOf("ChatKeepAliveService  s1"), app.startServices())
        assertTrue(app.notifications().any { it.flags and Notification.FLAG_ONGOING_EVENT != 0 })
        // Tapping Disconnect and running started services again must end the connection, clear the
        // snapshot's session and remove every notification.
        app.tapAction("Disconnect")
        app.startServices()
        assertFalse(app.connected)
        assertEquals(null, ChatSession.snapshot.session)
        assertTrue(app.notifications().isEmpty())
    }

    @Test
    fun failureScreenReloadsTheViewer() {
        // When the renderer is gone, the failure text and a single button appear; clicking it must
        // remove the button and load the viewer URL again.
        app.rendererGone()
        assertTrue(app.activity.findViews<TextView>().any { it.text == app.activity.getString(R.string.viewer_unavailable) })
        app.activity.findViews<Button>().single().performClick()
        app.idle()
        assertTrue(app.activity.findViews<Button>().isEmpty())
        assertEquals("https://viewer.example/", shadowOf(app.webView).lastLoadedUrl)
    }
}
