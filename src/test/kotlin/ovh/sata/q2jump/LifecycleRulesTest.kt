/*
 * Checks the lifecycle rules the user jobs depend on: the two-minute background limit for a joined
 * session and for a viewer without chat, a retained chat surviving the background, Back choosing
 * between PiP and finishing, and refusals from PiP and the file picker. Each test gets its own
 * Driver, closed afterwards.
 */
package ovh.sata.q2jump

import android.webkit.WebChromeClient
import example.Driver
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background timing, Back, PiP refusals and the picker's refusals that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LifecycleRulesTest {
    private val app = Driver()

    @After fun close() = app.close()

    @Test
    fun backgroundSessionIsDisconnectedAfterTwoMinutesUnlessItReturns() {
        app.join()
        app.permission(false)
        app.main.pause().stop()
        // Returning after 119 s resets the timer: 60 s in the foreground leave the session
        // connected, and a second stop stays connected at 119 s but disconnects at 120 s, clearing
        // the snapshot's session.
        app.idle(Duration.ofSeconds(119))
        app.main.restart().start().resume()
        app.idle(Duration.ofSeconds(60))
        assertTrue(app.connected)
        app.main.pause().stop()
        app.idle(Duration.ofSeconds(119))
        assertTrue(app.connected)
        app.idle(Duration.ofSeconds(1))
        assertFalse(app.connected)
        assertNull(ChatSession.snapshot.session)
    }

    @Test
    fun backgroundViewerWithoutChatIsReloadedAfterTwoMinutes() {
        app.page("Q2JumpAndroid", """{"type":"session","active":true}""")
        app.main.pause().stop()
        // After 120 s in the background with an active session but no chat, the viewer is
        // reloaded.
        app.idle(Duration.ofSeconds(120))
        app.toPage()
        app.main.restart().start().resume()
        // The reload dropped the old page, so returning sends it nothing until the new page is ready.
        assertEquals(emptyList<String>(), app.toPage())
    }

    @Test
    fun retainedChatIsNotDisconnectedInTheBackground() {
        app.join()
        app.permission(true)
        // With the permission granted and services started, five minutes in the background must
        // leave session s1 connected.
        app.startServices()
        app.pip(false)
        app.main.pause().stop()
        app.idle(Duration.ofMinutes(5))
        assertTrue(app.connected)
        assertEquals("s1", ChatSession.snapshot.session)
    }

    @Test
    fun backFinishesWhenDisconnectedAndEntersPipWhenConnected() {
        app.join()
        app.permission(false)
        // While connected, Back enters PiP; once the session is inactive, Back must finish the
        // activity.
        app.back()
        assertTrue(app.activity.isInPictureInPictureMode)
        app.pip(false)
        app.page("Q2JumpAndroid", """{"type":"session","active":false}""")
        assertFalse(app.activity.isFinishing)
        app.back()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun pipIsRefusedBeforeJoining() {
        // Before joining, enterPip is refused and the page is told to join first.
        app.page("Q2JumpAndroid", """{"type":"enterPip"}""")
        assertFalse(app.activity.isInPictureInPictureMode)
        assertTrue(app.toPage().any { "Join a server before opening Picture in Picture." in it })
    }

    @Test
    fun pickerRefusesFoldersAndKeepsOnlyContentUris() {
        app.choose(WebChromeClient.FileChooserParams.MODE_SAVE)
        assertTrue(app.pickAnswered)
        assertNull(app.picked)
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        app.choose()
        app.pick("file:///sdcard/pak0.pak")
        assertTrue(app.pickAnswered)
        assertNull(app.picked)
        app.choose()
        app.pick()
        assertNull(app.picked)
        // After these refusals the viewer must not be left marked as showing external UI.
        assertFalse(app.viewer.lifecycle.externalUi)
    }
}
