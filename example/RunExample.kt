/*
 * The README's run example: starts the app under Robolectric with the stand-ins and plays the step
 * file named by -Dsteps, one step a line (# starts a comment), printing after each step what the
 * app posted to the page, its toasts, notifications, started activities and services, and state.
 *
 *   page <Q2JumpAndroid|Q2JumpChat> <json>   a message from the viewer page
 *   request <path>                           the page asks https://viewer.example/<path>
 *   choose [single] / pick <uri>...          the page's file input; the document picker's answer
 *   permission grant|deny                    the notification permission dialog is answered
 *   pip on|off / pip-action <name>           Android switches PiP / taps a PiP action
 *   back / stop / start / wait <seconds>     Back key, leave and return, time passes
 *   bubble / type <text> / channel <name> / send   expand the chat bubble; use the chat window
 *   tap <action>                             taps a notification action, e.g. Disconnect
 *   renderer-gone / reload                   the renderer dies / Reload on the failure screen
 *   screen / chat-screen / open              print MainActivity's or ChatActivity's texts / the
 *                                            launcher opens the app again
 */
package example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val app = Driver()
        var toasts = 0
        var notices = ""
        var state = ""
        for (line in File(System.getProperty("steps")).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            val chat = app.chat?.get()
            when (word) {
                "page" -> app.page(rest.substringBefore(' '), rest.substringAfter(' '))
                "request" -> app.request(rest)?.let {
                    println("  ${it.statusCode} ${it.mimeType}: ${it.data.readBytes().decodeToString().take(300)}")
                }
                "choose" -> app.choose(if (rest == "single") 0 else 1)
                "pick" -> app.pick(*rest.split(' ').filter(String::isNotEmpty).toTypedArray())
                "permission" -> app.permission(rest == "grant")
                "pip" -> app.pip(rest == "on")
                "pip-action" -> app.pipAction(rest)
                "back" -> app.back()
                "stop" -> app.main.pause().stop()
                "start" -> app.main.restart().start().resume()
                "wait" -> app.idle(Duration.ofSeconds(rest.toLong()))
                "bubble" -> app.openBubble()
                "type" -> chat?.findViews<EditText>()?.first()?.setText(rest)
                "channel" -> chat?.findViews<Spinner>()?.first()?.setSelection(listOf("all", "spectators").indexOf(rest))
                "send" -> chat?.findViews<Button>()?.first()?.performClick()
                "tap" -> app.tapAction(rest)
                "renderer-gone" -> app.rendererGone()
                "reload" -> app.activity.findViews<Button>().first().performClick()
                "screen", "chat-screen" -> (if (word == "screen") app.activity else chat)?.findViews<View>()
                    ?.filter { it.isShown && (it is TextView || it is WebView) }?.forEach {
                        println("  screen: ${it.javaClass.simpleName} \"${if (it is TextView) it.text else shadowOf(it as WebView).lastLoadedUrl}\"")
                    }
                "open" -> app.open()
                else -> println("  unknown step")
            }
            app.idle()
            if (app.pickAnswered) { println("  picked: ${app.picked?.joinToString() ?: "nothing"}"); app.pickAnswered = false }
            app.toPage().forEach { println("  to page $it") }
            if (ShadowToast.shownToastCount() != toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            val now = app.notifications().joinToString { "\"${it.extras.getString("android.title")}\"" + if (it.bubbleMetadata != null) " with bubble" else "" }
            if (now != notices) println("  notifications: ${now.ifEmpty { "none" }}")
            notices = now
            app.startServices().forEach { println("  service started: $it") }
            app.followPip()
            app.launchStarted()?.let { println("  activity started: ChatActivity for ${it.chatSession}") }
            val main = app.activity
            if (main.isFinishing && !main.isDestroyed) { app.main.pause().stop().destroy(); println("  MainActivity finished") }
            val status = "connected=${app.connected} pip=${main.isInPictureInPictureMode} " +
                "keepScreenOn=${app.keepScreenOn} " +
                "fullscreen=${app.fullscreen} finishing=${main.isFinishing}"
            if (status != state) println("  state: $status")
            state = status
        }
        app.close()
    }
}

inline fun <reified T : View> android.app.Activity.findViews(): List<T> =
    window.decorView.let { root -> buildList { collect(root, this) } }.filterIsInstance<T>()

fun collect(view: View, into: MutableList<View>) {
    into += view
    if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
}
