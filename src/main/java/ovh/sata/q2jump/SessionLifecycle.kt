/*
 * Tracks whether the session is started, connected or showing external UI. A generation counter
 * changes on start, on stop and on each change of connected, so a token from stop() goes stale.
 */
package ovh.sata.q2jump

class SessionLifecycle {
    private var generation = 0L
    var connected = false
        set(value) {
            if (field != value) generation += 1
            field = value
        }
    var externalUi = false
    var started = false
        private set
    val canEnterPip: Boolean get() = started && connected && !externalUi

    fun start() {
        started = true
        generation += 1
    }

    fun stop(): Long {
        started = false
        generation += 1
        return generation
    }

    /**
     * Disconnects only if nothing changed since the matching stop(). Example: stop() returns 5,
     * then start() raises the generation to 6, so expire(5) returns false.
     */
    fun expire(token: Long): Boolean {
        if (started || !connected || token != generation) return false
        // The setter advances the generation once.
        connected = false
        return true
    }
}
