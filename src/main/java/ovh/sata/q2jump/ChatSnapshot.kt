/*
 * Immutable state of one chat session; its defaults describe the ended, session-less state that
 * end publishes.
 */
package ovh.sata.q2jump

data class ChatSnapshot(
    val session: String? = null,
    val title: String = "Server chat",
    val nickname: String = "",
    val canSend: Boolean = false,
    val lines: List<String> = emptyList(),
    val draft: String = "",
    val channel: String = "all",
    val pending: ChatRequest? = null,
    val status: String = "Spectator session ended. Open the viewer to join a server.",
)
