package ovh.sata.q2jump

import example.Driver
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = Driver()

    @After fun close() = app.close()

    @Test
    fun debug() {
        app.page("Q2JumpAndroid", """{"type":"session","active":true}""")
        app.page("Q2JumpAndroid", """{"type":"fullscreen","enabled":true}""")
        println("fs field " + ReflectionHelpers.getField<Boolean>(app.activity, "fullscreen"))
        val c = app.activity.window.insetsController!!
        println("controller " + c.javaClass + " " + ReflectionHelpers.callInstanceMethod<Int>(c, "getRequestedVisibleTypes"))
        val d = app.activity.window.decorView.windowInsetsController!!
        println("decor " + d.javaClass + " " + ReflectionHelpers.callInstanceMethod<Int>(d, "getRequestedVisibleTypes") + " " + (c === d))
        println("sysui " + app.activity.window.decorView.systemUiVisibility + " attached " + app.activity.window.decorView.isAttachedToWindow)
    }
}
