/*
 * Decides, once per session, whether to publish the chat bubble automatically or ask for
 * permission first. A null session forgets the handled one, so the same id can trigger again after
 * it.
 */
package ovh.sata.q2jump

class AutomaticChatBubble {
    enum class Permission {
        ASK,
        BLOCKED,
        ALLOWED,
    }

    enum class Action {
        NONE,
        REQUEST_PERMISSION,
        PUBLISH,
    }

    private var handledSession: String? = null

    fun next(
        session: String?,
        ready: Boolean,
        mayPrompt: Boolean,
        permission: Permission,
    ): Action {
        session ?: run {
            handledSession = null
            return Action.NONE
        }
        if (!ready || handledSession == session) return Action.NONE
        return when (permission) {
            Permission.ALLOWED -> {
                handledSession = session
                Action.PUBLISH
            }
            // ASK leaves the session unhandled, so it keeps prompting until handled() or ALLOWED
            // records it.
            Permission.ASK -> if (mayPrompt) Action.REQUEST_PERMISSION else Action.NONE
            Permission.BLOCKED -> Action.NONE
        }
    }

    fun handled(session: String) {
        handledSession = session
    }

    fun reset() {
        handledSession = null
    }
}
