/*
 * Exposes one shared ChatSessionStore, read as ChatSession.snapshot.
 */
package ovh.sata.q2jump

internal object ChatSession : ChatSessionStore()
