/*
 * Keeps one chat session's state as an immutable ChatSnapshot and pushes every change to its
 * observers. One owner binds a sender callback, and while no owner is bound, update ends the
 * session. Sending happens in two phases: submit marks a request as pending and hands it to the
 * sender, then result or timeout settles it. Every mutator ignores calls whose session id does not
 * match the current one.
 */
package ovh.sata.q2jump

open class ChatSessionStore {
    companion object {
        // Straightens curly apostrophes, trims edge whitespace and accepts 1–120 printable ASCII
        // characters without double quotes, backslashes or dollar signs.
        internal fun normalizeChatText(value: String): String? {
            val text = value.replace('‘', '\'').replace('’', '\'').trim { it in EDGE_SPACES }
            if (text.length !in 1..120) return null
            return if (text.all { it.code in 32..126 && it !in "\"\\\$" }) text else null
        }
        private val CHANNELS = setOf("all", "spectators")
        private const val EDGE_SPACES = "\t\n\u000B\u000C\r \u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF"
    }

    var snapshot: ChatSnapshot = ChatSnapshot()
        private set
    private var owner: Any? = null
    private var sender: ((ChatRequest) -> Boolean)? = null
    private val observers = LinkedHashSet<(ChatSnapshot) -> Unit>()
    /**
     * This counter gives each request a unique id within this store and is never reset, not even
     * by end.
     */
    private var nextRequestId = 0L
    /**
     * Holds the draft as it was at submit, so result can tell whether the user edited it while the
     * request was pending.
     */
    private var pendingDraft: String? = null

    fun bind(owner: Any, sender: (ChatRequest) -> Boolean) {
        // Owners are compared by identity, so a different owner starts from an empty snapshot,
        // while rebinding the same owner only swaps the sender.
        if (this.owner !== owner) end()
        this.owner = owner
        this.sender = sender
    }

    fun unbind(owner: Any) {
        if (this.owner !== owner) return
        this.owner = null
        sender = null
        end()
    }

    /**
     * The new listener is called at once with the current snapshot, so it needs no separate first
     * read.
     */
    fun observe(listener: (ChatSnapshot) -> Unit) { observers += listener; listener(snapshot) }
    fun removeObserver(listener: (ChatSnapshot) -> Unit) { observers -= listener }

    fun update(session: String?, title: String, nickname: String, canSend: Boolean) {
        if (session.isNullOrBlank() || owner == null) return end()
        // A changed session id starts a fresh snapshot, which drops the previous session's lines,
        // draft and pending request.
        val current = if (snapshot.session == session) snapshot else ChatSnapshot(session = session)
        if (snapshot.session != session) pendingDraft = null
        publish(current.copy(
            title = title.take(160).ifBlank { "Server chat" },
            nickname = nickname.take(80),
            canSend = canSend,
            status = when {
                // The order sets priority: a pending request wins, then the unavailable notice,
                // then a notice shown only when sending has just become possible. Otherwise the
                // old status stays.
                current.pending != null -> "Waiting for the viewer to confirm the message."
                !canSend -> "Chat is unavailable while the spectator session is loading."
                !current.canSend -> "Messages use the active spectator session."
                else -> current.status
            },
        ))
    }

    fun end() {
        pendingDraft = null
        publish(ChatSnapshot())
    }
    fun receive(session: String, text: String) {
        if (session != snapshot.session || text.isEmpty()) return
        // Keeps only the newest 200 lines, each cut to 2048 characters.
        publish(snapshot.copy(lines = (snapshot.lines + text.take(2048)).takeLast(200)))
    }
    fun setDraft(session: String, text: String) {
        if (session != snapshot.session) return
        publish(snapshot.copy(draft = text.take(1024)))
    }
    fun setChannel(session: String, channel: String) {
        if (session != snapshot.session || channel !in CHANNELS) return
        publish(snapshot.copy(channel = channel))
    }

    fun submit(session: String): ChatRequest? {
        val current = snapshot
        val text = normalizeChatText(current.draft)
        if (session != current.session || !current.canSend || current.pending != null || current.channel !in CHANNELS || text == null)
            // The format hint appears only when the request would otherwise be allowed. A wrong
            // session, disabled sending or an in-flight request returns null silently.
            return null.also { if (session == current.session && current.canSend && current.pending == null) publish(current.copy(status = "Use 1–120 plain ASCII characters, without double quotes, backslashes or $.")) }
        val request = ChatRequest(session, (++nextRequestId).toString(), text, current.channel)
        pendingDraft = current.draft
        publish(current.copy(pending = request, status = "Sending to the spectator session…"))
        // An observer run by publish may have changed the snapshot, so sending goes ahead only if
        // this request is still the pending one.
        val live = snapshot
        if (live.session != session || live.pending != request) return null
        val accepted = try {
            // A missing sender, a false result or a thrown exception all count as refusal, and
            // result then clears the pending state at once.
            sender?.invoke(request) == true
        } catch (e: Exception) {
            false
        }
        if (!accepted) result(session, request.requestId, false, "The spectator session is unavailable. Return to the viewer.")
        return request.takeIf { accepted }
    }

    fun result(session: String, requestId: String, accepted: Boolean, error: String? = null) {
        val pending = snapshot.pending ?: return
        if (session != snapshot.session || pending.session != session || pending.requestId != requestId) return
        // The draft is cleared only on success, and only if neither the draft nor the channel
        // changed since submit. For example, editing "gg" to "gg wp" while pending keeps "gg wp".
        val clear = accepted && snapshot.draft == pendingDraft && snapshot.channel == pending.channel
        pendingDraft = null
        publish(snapshot.copy(
            draft = if (clear) "" else snapshot.draft,
            pending = null,
            status = if (accepted) "Queued to the spectator session."
                else error?.take(240)?.takeIf { it.isNotBlank() } ?: "Message was not queued. Your draft is kept.",
        ))
    }

    /**
     * Reuses result's matching, so a timeout that arrives after result is ignored because pending
     * is null by then.
     */
    fun timeout(session: String, requestId: String) = result(session, requestId, false,
        "No confirmation from the viewer. Check chat before retrying; your message may have been queued.")

    private fun publish(value: ChatSnapshot) {
        if (value == snapshot) return
        snapshot = value
        // Iterating over a copy lets listeners add or remove observers while notification is
        // running.
        observers.toList().forEach { it(value) }
    }
}
