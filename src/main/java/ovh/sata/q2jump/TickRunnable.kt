/*
 * Drives the page's q2jumpAndroidTick loop on the session handler, about every 33 ms while visible
 * and 100 ms otherwise, until disconnected, destroyed or renderer loss.
 */
package ovh.sata.q2jump

internal class TickRunnable(private val session: ViewerSession) : Runnable {
    override fun run() {
        if (!session.lifecycle.connected || session.destroyed || session.rendererGone) return
        val generation = session.tickGeneration
        // Re-arm only after the page has handled this tick and only for the same generation.
        session.webView.evaluateJavascript("window.q2jumpAndroidTick?.()") {
            if (generation == session.tickGeneration && session.lifecycle.connected && !session.destroyed && !session.rendererGone) {
                session.handler.postDelayed(this, if (session.visible) 33 else 100)
            }
        }
    }
}
