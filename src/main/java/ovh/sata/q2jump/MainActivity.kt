/*
 * Runs a WebView-based viewer session inside an activity and handles the Android side for it:
 * window insets, fullscreen, Picture in Picture, document picking and the chat
 * notification-permission flow. ViewerSession is obtained from the application context and
 * attached here, and it calls back through the Host methods sessionChanged, setFullscreen,
 * chooseFiles, openChat, report and showFailure. While a file picker or permission dialog is
 * pending, lifecycle.externalUi is set from both fileCallback and permissionChatSession, and it
 * suppresses automatic chat. Chat opens either as a bubble through viewer.enableChat or as a
 * separate ChatActivity, which is launched only once the activity is in Picture in Picture.
 */
package ovh.sata.q2jump

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.window.OnBackInvokedDispatcher
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject

class MainActivity : Activity(), ViewerSession.Host {
    /**
     * Set in onCreate; methods that may run before it is set, such as updatePipParams,
     * enableAutomaticChat and onDestroy, check isInitialized first.
     */
    private lateinit var viewer: ViewerSession
    private lateinit var root: FrameLayout
    /**
     * Pending WebView file-chooser callback; it is cleared whenever it is answered, so it is never
     * invoked twice.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var receiverRegistered = false
    /**
     * True only when the conditions checked in setFullscreen held at the last change;
     * applyFullscreen and the insets listener read it.
     */
    private var fullscreen = false
    /**
     * Non-null while a notification permission request is outstanding; it blocks further requests
     * and makes automatic chat ineligible.
     */
    private var permissionChatSession: String? = null
    /**
     * True when the user asked for chat, so the permission result should open chat and not only
     * retry the automatic bubble.
     */
    private var permissionChatManual = false
    /**
     * Session whose separate chat window waits for Picture in Picture; openFallbackChat consumes
     * it once.
     */
    private var fallbackChatSession: String? = null
    /**
     * Tracks the foreground state so that permission dialogs and automatic bubbles happen only
     * between onResume and onPause.
     */
    private var resumed = false
    /**
     * These getters delegate to viewer, so they throw if read before onCreate assigns it.
     */
    private val lifecycle: SessionLifecycle get() = viewer.lifecycle
    private val webView: WebView get() = viewer.webView
    private val rendererGone: Boolean get() = viewer.rendererGone
    private val chatBubbles: ChatBubbles get() = viewer.chatBubbles
    private val automaticChatBubble: AutomaticChatBubble get() = viewer.automaticChatBubble
    override val activity: Activity get() = this
    override val container: FrameLayout get() = root
    override val supportsPip: Boolean get() =
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(13, 15, 17)) }
        setContentView(root)
        // In Picture in Picture no padding is applied; in fullscreen only the cutout is padded, so
        // content covers the hidden bars; otherwise both system bars and cutout are padded.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (isInPictureInPictureMode) {
                view.setPadding(0, 0, 0, 0)
                return@setOnApplyWindowInsetsListener insets
            }
            val insetTypes = if (fullscreen) WindowInsetsCompat.Type.displayCutout()
            else WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
            val bars = WindowInsetsCompat.toWindowInsetsCompat(insets, view).getInsets(insetTypes)
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        // The session is attached to this host before registerPipActions and load run.
        viewer = ViewerSession.obtain(applicationContext).also { it.attach(this) }
        registerPipActions()
        // On API 33+ back goes through this callback; older versions reach backToPip through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { backToPip() }
        viewer.load()
    }

    override fun sessionChanged() {
        // Disconnecting drops fullscreen, and the PiP params are rebuilt because their actions
        // depend on the connected state. Automatic chat is then retried, and a disconnected PiP
        // window is closed.
        if (!lifecycle.connected) leaveFullscreen()
        updatePipParams()
        enableAutomaticChat()
        if (!lifecycle.connected && isInPictureInPictureMode) finish()
    }
    override fun enterPip() { enterPip(true) }

    override fun setFullscreen(enabled: Boolean) {
        // The request is combined with the current state: for example, enabled=true while in
        // Picture in Picture gives next=false, so it is a no-op when fullscreen is already off.
        val next = enabled && lifecycle.connected && lifecycle.started &&
                !isInPictureInPictureMode && !rendererGone
        if (fullscreen == next) return
        fullscreen = next
        applyFullscreen()
    }

    private fun applyFullscreen() {
        // In Picture in Picture the system bars are left alone, but insets are still re-requested
        // so the listener recomputes padding.
        if (!isInPictureInPictureMode) {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // Hidden bars reappear temporarily on swipe instead of leaving fullscreen.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (fullscreen) hide(WindowInsetsCompat.Type.systemBars())
                else show(WindowInsetsCompat.Type.systemBars())
            }
        }
        root.requestApplyInsets()
    }

    /**
     * Returns true only when fullscreen was actually left, which lets backToPip consume the back
     * press. The page is told through exitFullscreen so its state matches.
     */
    private fun leaveFullscreen(): Boolean {
        if (!fullscreen) return false
        setFullscreen(false)
        send(JSONObject().put("type", "action").put("action", "exitFullscreen"))
        return true
    }

    override fun chooseFiles(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        // Any earlier chooser still pending is answered with null before the new one replaces it.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        // Only open and open-multiple modes are handled; any other mode is rejected with a null
        // result.
        if (params.mode !in setOf(WebChromeClient.FileChooserParams.MODE_OPEN,
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) {
            callback.onReceiveValue(null)
            return report("Folder selection is not supported. Select PAK/PKZ files.")
        }
        fileCallback = callback
        // externalUi stays set until finishFileSelection. The PiP params are rebuilt so that their
        // auto-enter flag reflects the new lifecycle state.
        lifecycle.externalUi = true
        updatePipParams()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // Any MIME type is accepted; the results are filtered to content URIs in
            // onActivityResult.
            addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            @Suppress("DEPRECATION") startActivityForResult(intent, FILE_REQUEST)
        } catch (_: ActivityNotFoundException) {
            // With no picker available, finishFileSelection answers null and restores externalUi.
            finishFileSelection(null); report("No file picker is available.")
        }
    }

    private val pipActions = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts are ignored unless in Picture in Picture and connected, and only the
            // three known action names are forwarded to the page.
            if (intent.action != ACTION_PIP || !isInPictureInPictureMode || !lifecycle.connected) return
            val action = intent.getStringExtra("action")
            if (action !in setOf("previous", "next", "mute")) return
            send(JSONObject().put("type", "action").put("action", action))
        }
    }

    private fun registerPipActions() {
        // Not exported, so only this app's own PendingIntents, which are built with
        // setPackage(packageName), can reach it.
        ContextCompat.registerReceiver(this, pipActions, IntentFilter(ACTION_PIP),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun action(name: String, title: String, icon: Int, request: Int): RemoteAction {
        val intent = Intent(ACTION_PIP).setPackage(packageName).putExtra("action", name)
        // Intents that differ only in extras resolve to the same PendingIntent, so each action
        // needs its own request code (1, 2 and 3); FLAG_UPDATE_CURRENT refreshes the extras.
        val pending = PendingIntent.getBroadcast(this, request, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return RemoteAction(Icon.createWithResource(this, icon), title, title, pending)
    }

    private fun pipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9))
        val bounds = Rect()
        // The WebView's on-screen bounds serve as the transition hint only when visible and
        // non-empty.
        if (webView.getGlobalVisibleRect(bounds) && !bounds.isEmpty) builder.setSourceRectHint(bounds)
        val connected = lifecycle.connected
        // Media controls are offered only while connected; otherwise the PiP window shows no
        // actions.
        builder.setActions(if (connected) listOf(
            action("previous", "Previous player", android.R.drawable.ic_media_previous, 1),
            action("next", "Next player", android.R.drawable.ic_media_next, 2),
            action("mute", "Mute", android.R.drawable.ic_lock_silent_mode, 3)
        ) else emptyList())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the system enters PiP on leaving the app when canEnterPip holds and the
            // renderer is alive.
            builder.setAutoEnterEnabled(lifecycle.canEnterPip && !rendererGone)
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    private fun updatePipParams() {
        // Returns early before viewer exists, while finishing, or on devices without PiP, because
        // pipParams reads the lifecycle and the WebView.
        if (!supportsPip || isFinishing || !::viewer.isInitialized) return
        try {
            setPictureInPictureParams(pipParams())
        } catch (_: IllegalStateException) {}
        // The screen stays on only while connected and started.
        if (lifecycle.connected && lifecycle.started) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun enterPip(userRequested: Boolean): Boolean {
        // Already being in Picture in Picture counts as success. userRequested decides whether a
        // refusal is reported to the user or stays silent, as it does from onUserLeaveHint.
        if (isInPictureInPictureMode) return true
        if (!supportsPip || !lifecycle.canEnterPip || rendererGone) {
            if (userRequested) report(if (supportsPip)
                "Join a server before opening Picture in Picture."
            else "Picture in Picture is unavailable on this device.")
            return false
        }
        val entered = try { enterPictureInPictureMode(pipParams()) } catch (_: IllegalStateException) { false }
        if (!entered && userRequested)
            report("Android did not allow Picture in Picture. Check this app's PiP permission in Settings.")
        return entered
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // API 31+ enters automatically using autoEnterEnabled above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPip(false)
    }

    override fun onPictureInPictureModeChanged(enabled: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(enabled, newConfig)
        // Entering PiP drops fullscreen. The WebView is resumed in both directions unless its
        // renderer is gone, and state is sent to the page.
        if (enabled) leaveFullscreen()
        applyFullscreen()
        if (!rendererGone) webView.onResume()
        root.requestApplyInsets()
        sendState()
        // Completes a chatWindow request that was waiting for PiP to be entered.
        if (enabled) openFallbackChat()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFullscreen()
        updatePipParams()
    }

    /**
     * Viewer start and stop follow the activity's visible lifetime, and fullscreen is left before
     * stopping.
     */
    override fun onStart() { super.onStart(); viewer.start(this); updatePipParams() }
    override fun onResume() { super.onResume(); resumed = true; applyFullscreen(); enableAutomaticChat() }
    override fun onPause() { resumed = false; super.onPause() }
    override fun onStop() {
        leaveFullscreen()
        super.onStop(); viewer.stop(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    @Deprecated("Used on Android 12 and earlier")
    override fun onBackPressed() { backToPip() }

    private fun backToPip() {
        // Order of the back press: leave fullscreen first; when disconnected, finish; otherwise
        // try PiP, and if it is refused, move the task to the background instead of finishing.
        if (leaveFullscreen()) return
        if (!lifecycle.connected) { finish(); return }
        if (!enterPip(true)) moveTaskToBack(true)
    }

    @Deprecated("Framework document-picker callback")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request != FILE_REQUEST) return
        // Multiple selections come through clipData and a single one through data; a cancelled
        // result yields an empty list.
        val uris: List<Uri> = if (result != RESULT_OK) emptyList() else buildList {
            val clip = data?.clipData
            if (clip != null) for (i in 0 until clip.itemCount) add(clip.getItemAt(i).uri)
            else data?.data?.let { add(it) }
        }
        val kept = uris.filter { it.scheme == "content" }.toTypedArray()
        // Only content URIs are kept, and an empty selection becomes null, which the WebView
        // treats as cancellation.
        finishFileSelection(kept.takeIf{it.isNotEmpty()})
    }

    private fun finishFileSelection(result: Array<Uri>?) {
        val callback = fileCallback; fileCallback = null
        // externalUi stays true if a permission dialog is still open; onRequestPermissionsResult
        // mirrors this with fileCallback.
        lifecycle.externalUi = permissionChatSession != null
        updatePipParams(); callback?.onReceiveValue(result); enableAutomaticChat()
    }

    private fun chatStatus(text: String, toast: Boolean = true) {
        viewer.chatStatus(text)
        if (toast) Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Notification permission is a runtime permission only on API 33+; below that this is always
     * false.
     */
    private fun needsChatPermission() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    private fun enableAutomaticChat() {
        if (!::viewer.isInitialized || rendererGone) return
        val chat = ChatSession.snapshot
        val preferences = getSharedPreferences("chat", MODE_PRIVATE)
        // A missing permission that was already requested once counts as BLOCKED, so the dialog is
        // not raised automatically again; the flag is written in requestChatPermission.
        val permission = when {
            needsChatPermission() -> if (preferences.getBoolean("notification_permission_requested", false))
                AutomaticChatBubble.Permission.BLOCKED else AutomaticChatBubble.Permission.ASK
            chatBubbles.notificationsAllowed() -> AutomaticChatBubble.Permission.ALLOWED
            else -> AutomaticChatBubble.Permission.BLOCKED
        }
        // Automatic chat needs a live, started connection, a sendable chat, and no picker or
        // permission dialog in progress.
        val eligible = lifecycle.connected && lifecycle.started && chat.canSend &&
            !lifecycle.externalUi && permissionChatSession == null
        when (automaticChatBubble.next(chat.session, eligible,
                resumed && !isInPictureInPictureMode, permission)) {
            AutomaticChatBubble.Action.PUBLISH -> {
                chatStatus(viewer.enableChat(chat).message, false)
            }
            AutomaticChatBubble.Action.REQUEST_PERMISSION ->
                requestChatPermission(chat.session!!, false)
            AutomaticChatBubble.Action.NONE -> {
                // Nothing was done while eligible because notifications are blocked, so the user
                // is told how to get bubbles.
                if (eligible && permission == AutomaticChatBubble.Permission.BLOCKED) {
                    chatStatus("Allow notifications in Android settings for automatic chat bubbles, or use Chat bubble to open chat.", false)
                }
            }
        }
    }

    private fun requestChatPermission(session: String, manual: Boolean) {
        // Only one request at a time, never during a file picker, and only while resumed and not
        // in Picture in Picture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permissionChatSession != null ||
            lifecycle.externalUi || !resumed || isInPictureInPictureMode) return
        permissionChatSession = session
        permissionChatManual = manual
        // The asked flag is persisted before the dialog is shown, so enableAutomaticChat treats a
        // later refusal as BLOCKED.
        getSharedPreferences("chat", MODE_PRIVATE).edit()
            .putBoolean("notification_permission_requested", true).apply()
        lifecycle.externalUi = true
        updatePipParams()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CHAT_PERMISSION_REQUEST)
    }

    override fun openChat() {
        val session = ChatSession.snapshot.session
        if (session == null || !lifecycle.connected || !lifecycle.started)
            return chatStatus("Join a server before opening chat.", false)
        if (needsChatPermission()) return requestChatPermission(session, true)
        showChat(session)
    }

    private fun showChat(session: String) {
        // Checks again that the session is still current, because this may run after a permission
        // dialog returns.
        if (ChatSession.snapshot.session != session || rendererGone || !lifecycle.started) return
        if (chatBubbles.notificationsAllowed()) {
            val result = viewer.enableChat(ChatSession.snapshot)
            automaticChatBubble.handled(session)
            chatStatus(result.message, false)
            // A posted bubble is paired with Picture in Picture; if no bubble was posted, chat
            // opens in a separate window instead.
            if (result.posted) enterPip(true) else chatWindow(session)
        } else {
            chatStatus("Notifications are disabled. Opening chat separately; allow notifications and bubbles in Android settings to use a bubble.", false)
            chatWindow(session)
        }
    }

    private fun chatWindow(session: String) {
        fallbackChatSession = session
        // Already in PiP opens chat now; otherwise entering PiP triggers
        // onPictureInPictureModeChanged, which opens it, and a refusal clears the pending request.
        if (isInPictureInPictureMode) openFallbackChat()
        else if (!enterPip(true)) {
            fallbackChatSession = null
            chatStatus("Picture in Picture must be allowed to open separate chat while watching.", false)
        }
    }

    private fun openFallbackChat() {
        val session = fallbackChatSession ?: return
        fallbackChatSession = null
        // A pending request for a session that has since changed is dropped.
        if (session != ChatSession.snapshot.session) return
        // The per-session data URI with FLAG_ACTIVITY_NEW_DOCUMENT gives each chat session its own
        // document task.
        startActivity(Intent(this, ChatActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.Builder().scheme("q2jump-chat").authority("session").appendPath(session).build())
            .putExtra("session", session)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT))
    }

    @Deprecated("Framework notification permission callback")
    override fun onRequestPermissionsResult(request: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(request, permissions, results)
        // The pending state is cleared before reacting. The grant results are not read, because
        // showChat checks notificationsAllowed itself.
        if (request != CHAT_PERMISSION_REQUEST) return
        val session = permissionChatSession
        val requested = permissionChatManual
        permissionChatSession = null; permissionChatManual = false
        lifecycle.externalUi = fileCallback != null
        updatePipParams()
        if (requested && session != null && session == ChatSession.snapshot.session) showChat(session)
        enableAutomaticChat()
    }

    private fun sendState() = viewer.sendState()
    private fun send(message: JSONObject) = viewer.send(message)
    /**
     * Errors go both to the page as an error message and to a toast.
     */
    override fun report(message: String) {
        send(JSONObject().put("type", "error").put("message", message))
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun showFailure(message: String) {
        // Padding is 24dp converted to pixels; at density 2.0 that is 48px, and the button's
        // minimum height is 96px.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val ui = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(13, 15, 17))
        }
        ui.addView(TextView(this).apply {
            setText(R.string.viewer_unavailable); setTextColor(Color.WHITE)
            textSize = 22f; setTypeface(typeface, Typeface.BOLD)
        })
        ui.addView(TextView(this).apply {
            text = message; setTextColor(Color.rgb(188, 197, 210))
            textSize = 15f; setPadding(0, pad / 2, 0, pad)
        })
        ui.addView(Button(this).apply {
            setText(R.string.reload_viewer); isAllCaps = false; minHeight = pad * 2
            // Reload destroys the current session and recreates the activity, so onCreate calls
            // ViewerSession.obtain again.
            setOnClickListener { viewer.destroy(); recreate() }
        })
        root.addView(ui, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun onDestroy() {
        // A pending chooser is answered with null so the WebView is not left waiting; the receiver
        // is unregistered only if it was registered.
        fileCallback?.onReceiveValue(null); fileCallback = null
        if (receiverRegistered) unregisterReceiver(pipActions)
        if (::viewer.isInitialized) viewer.detach(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes tell the picker result apart from the permission result in the deprecated
         * framework callbacks.
         */
        private const val FILE_REQUEST = 1
        private const val CHAT_PERMISSION_REQUEST = 2
        /**
         * Private broadcast action shared by the PiP RemoteActions and the receiver's
         * IntentFilter.
         */
        private const val ACTION_PIP = "ovh.sata.q2jump.PIP_ACTION"
    }
}
