/*
 * Holds one outgoing chat message and the ids that route it.
 */
package ovh.sata.q2jump

data class ChatRequest(
    val session: String,
    val requestId: String,
    val text: String,
    val channel: String,
)
