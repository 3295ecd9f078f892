package ovh.sata.q2jump

import example.Driver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = Driver()

    @After fun close() = app.close()

    @Test
    fun startLoadsBundledViewer() {
        assertEquals("https://viewer.example/", shadowOf(app.webView).lastLoadedUrl)
        app.page("Q2JumpAndroid", """{"type":"ready"}""")
        println(app.toPage())
        println(app.request("")?.statusCode)
        println(app.request("__android_demo__/prepare")?.data?.readBytes()?.decodeToString())
        println(app.request("__android_demo__/files/maps/a.bsp")?.data?.readBytes()?.decodeToString())
    }
}
