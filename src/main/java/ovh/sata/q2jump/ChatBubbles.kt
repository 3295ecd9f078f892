/*
 * Shows the current server's spectator chat as a messaging-style notification that can open as a
 * conversation bubble. enable() binds a session, pushes a long-lived dynamic shortcut and posts
 * the first notification. onState() then merges later snapshot changes into a single refresh, run
 * on the main looper 500 ms later. publish() rebuilds the whole notification from a snapshot and
 * records it as previous, which onState() compares against. clear() cancels any pending refresh
 * and the notification and forgets the session; onState() also calls it when a snapshot arrives
 * for a different session.
 */
package ovh.sata.q2jump

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.security.MessageDigest

class ChatBubbles(private val context: Context) {
    data class Result(val posted: Boolean, val message: String)

    companion object {
        const val CHANNEL = "spectator-chat"
        /**
         * One notification id serves every session, so each post replaces the earlier chat
         * notification instead of stacking.
         */
        private const val NOTIFICATION = 100
    }

    private val manager = context.getSystemService(NotificationManager::class.java)
    private val icon = createBubbleIcon()
    /**
     * Session bound by enable(); while null, onState() and publish() do nothing.
     */
    private var session: String? = null
    private var shortcutId: String? = null
    /**
     * True only after the shortcut push succeeded; only then does the notification carry the
     * shortcut id and bubble metadata.
     */
    private var shortcutPublished = false
    /**
     * Last snapshot that was actually posted; onState() schedules a refresh only when lines,
     * canSend or title differ from it.
     */
    private var previous: ChatSnapshot? = null
    private val handler = Handler(Looper.getMainLooper())
    private var refreshScheduled = false
    /**
     * Reads the shared snapshot when it runs, not the one that scheduled it, so a burst of changes
     * ends in one post of the latest state.
     */
    private val refresh = Runnable {
        refreshScheduled = false
        publish(ChatSession.snapshot)
    }

    init {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Spectator chat",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Read and send server chat while watching in Picture in Picture."
                setSound(null, null)
                enableVibration(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setAllowBubbles(true)
            },
        )
        // Starts with no chat notification shown; enable() posts the first one.
        manager.cancel(NOTIFICATION)
    }

    /**
     * Both the app's notifications and the chat channel must be on; a missing channel passes the
     * second check.
     */
    fun notificationsAllowed() = manager.areNotificationsEnabled() &&
        manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE

    fun enable(state: ChatSnapshot, server: String): Result {
        val currentSession = state.session
            ?: return Result(false, "Join a server before opening chat.")
        session = currentSession
        // The shortcut id is derived from the server so each server keeps its own conversation.
        val serverId = server.ifBlank { state.title }
        // The first 12 digest bytes become 24 lowercase hex characters, e.g. bytes 0x0a, 0xff give
        // "0aff…", so the id is stable per server and fixed in length. A blank server falls back
        // to the title.
        val digest = MessageDigest.getInstance("SHA-256").digest(serverId.toByteArray())
        shortcutId = "server-chat-" + digest.take(12).joinToString("") { "%02x".format(it) }
        val person = participant()
        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId!!)
            .setShortLabel(state.title.ifBlank { "Server chat" }.take(40))
            .setLongLived(true)
            .setPerson(person)
            .setIcon(icon)
            .setIntent(chatIntent(currentSession))
            .build()
        // pushDynamicShortcut can throw IllegalArgumentException; that counts as a refusal, and
        // chat falls back to a plain notification.
        shortcutPublished = try {
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        } catch (_: IllegalArgumentException) {
            false
        }
        // Drops any refresh queued by onState() before publishing directly, so that runnable
        // cannot post again right after.
        handler.removeCallbacks(refresh)
        refreshScheduled = false
        // A failed first post, from notifications being off or a SecurityException, unbinds
        // everything so a later enable() starts fresh.
        if (!publish(state)) {
            clear()
            return Result(false, "Android could not show the chat notification. Use Chat bubble to try again.")
        }
        // The first matching case picks the message: API level below R, then no shortcut, then the
        // app-wide bubble preference on S and later, then the channel's bubble setting.
        val message = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R ->
                "Chat notification ready. Floating chat bubbles require Android 11 or newer."
            !shortcutPublished ->
                "Chat notification ready. Android could not enable a conversation bubble; tap the notification to chat."
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.bubblePreference == NotificationManager.BUBBLE_PREFERENCE_NONE ->
                "Chat notification ready. Allow bubbles in Android's notification settings for Q2Jump."
            manager.getNotificationChannel(CHANNEL)?.canBubble() == false ->
                "Chat notification ready. Use its bubble button or allow bubbles in Android's notification settings."
            else -> "Chat ready. Tap its bubble, or use the bubble button on the chat notification."
        }
        return Result(true, message)
    }

    fun onState(state: ChatSnapshot) {
        val currentSession = session ?: return
        if (currentSession != state.session) {
            clear()
            return
        }
        val last = previous
        // Before anything is posted, last is null, so last?.lines differs from the snapshot's
        // lines and a refresh is scheduled. After that, only changes in lines, canSend or title
        // count.
        if (last?.lines != state.lines || last.canSend != state.canSend || last.title != state.title) {
            // At most one refresh is pending at a time; changes made within the 500 ms window are
            // picked up by that single run.
            if (!refreshScheduled) {
                refreshScheduled = true
                handler.postDelayed(refresh, 500)
            }
        }
    }

    /**
     * The session goes in the data URI as well as the extra, so intents for different sessions
     * stay distinct when matched as PendingIntents.
     */
    private fun chatIntent(current: String) = Intent(context, ChatActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.Builder().scheme("q2jump-chat").authority("session").appendPath(current).build())
        .putExtra("session", current)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

    /**
     * Every chat line is attributed to this one fixed participant.
     */
    private fun participant() = Person.Builder()
        .setName("Server players")
        .setKey("server-players")
        .build()

    private fun createBubbleIcon(): IconCompat {
        // Scales 108 dp to pixels, never below 108 px; e.g. density 2.75 gives 297 px.
        val size = (108 * context.resources.displayMetrics.density).toInt().coerceAtLeast(108)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(context.getColor(R.color.launcher_background))
            val logo = checkNotNull(context.getDrawable(R.drawable.q2jump_logo))
            // The logo takes 56% of the width, e.g. 166 of 297 px. Its height keeps the drawable's
            // intrinsic aspect ratio, and it is centred on both axes.
            val logoWidth = size * 56 / 100
            val logoHeight = logoWidth * logo.intrinsicHeight / logo.intrinsicWidth
            val left = (size - logoWidth) / 2
            val top = (size - logoHeight) / 2
            logo.setBounds(left, top, left + logoWidth, top + logoHeight)
            logo.draw(this)
        }
        return IconCompat.createWithAdaptiveBitmap(bitmap)
    }

    private fun publish(state: ChatSnapshot): Boolean {
        val current = session ?: return false
        // Returns false without posting if the snapshot belongs to another session or
        // notifications are off.
        if (current != state.session || !notificationsAllowed()) return false
        // Request codes 20 and 21 keep the tap and bubble PendingIntents apart although they wrap
        // equal intents.
        val contentIntent = PendingIntent.getActivity(
            context,
            20,
            chatIntent(current),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val self = Person.Builder().setName(state.nickname.ifBlank { "You" }).build()
        val style = NotificationCompat.MessagingStyle(self)
            .setGroupConversation(true)
            .setConversationTitle(state.title.ifBlank { "Server chat" })
        val now = System.currentTimeMillis()
        // Only the newest 25 lines are shown, all stamped with the time of this post.
        state.lines.takeLast(25).forEach { style.addMessage(it, now, participant()) }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(state.title.ifBlank { "Server chat" })
            .setContentText(if (state.canSend) "Open chat · spectator session running" else "Waiting for the spectator session…")
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(contentIntent)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        if (shortcutPublished) builder.setShortcutId(shortcutId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shortcutPublished) {
            // On S and later, only the bubble intent is made mutable, as bubbles require; the tap
            // intent stays immutable.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val bubbleIntent = PendingIntent.getActivity(
                context,
                21,
                chatIntent(current),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable,
            )
            builder.setBubbleMetadata(
                NotificationCompat.BubbleMetadata.Builder(bubbleIntent, icon)
                    .setDesiredHeight(480)
                    .setAutoExpandBubble(false)
                    .build(),
            )
        }
        return try {
            manager.notify(NOTIFICATION, builder.build())
            // previous changes only after a successful notify, so a failed post is retried on the
            // next change.
            previous = state
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Resets everything enable() set, leaving the object ready for another enable().
     */
    fun clear() {
        handler.removeCallbacks(refresh)
        refreshScheduled = false
        manager.cancel(NOTIFICATION)
        session = null
        shortcutId = null
        shortcutPublished = false
        previous = null
    }
}
