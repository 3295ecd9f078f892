package ovh.sata.q2jump

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(activity.getString(R.string.viewer_unavailable))
        println(ViewerSession.getCurrent())
    }
}
