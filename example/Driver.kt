/*
 * Plays Android and the viewer page around the app under Robolectric, for the run example and the
 * tests: it starts MainActivity as the launcher does, delivers page messages through the WebView
 * glue stand-in, asks the viewer host for paths as the page would, answers the file picker and
 * the notification permission dialog, switches Picture in Picture, and launches the activities,
 * services and notification intents that the app hands to Android.
 */
package example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.Service
import android.app.PictureInPictureParams
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.time.Duration
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.util.ReflectionHelpers
import ovh.sata.q2jump.ChatActivity
import ovh.sata.q2jump.DemoResources
import ovh.sata.q2jump.MainActivity
import ovh.sata.q2jump.ViewerSession
import stubs.DemoHost

class Driver {
    val application: Application = RuntimeEnvironment.getApplication()
    var main: ActivityController<MainActivity>
    var chat: ActivityController<ChatActivity>? = null
    private var seenReplies = 0
    private var seenScript: String? = null
    var picked: Array<Uri>? = null
    var pickAnswered = false

    init {
        SupportLibReflectionUtil.install()
        // Each Driver is a new app process, so the demo store is read again from the manifest.
        ReflectionHelpers.setStaticField(DemoResources::class.java, "current", null)
        DemoHost.start()
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        shadowOf(notificationManager).setNotificationsEnabled(false)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = main.get()

    /** The launcher opens MainActivity again. */
    fun open() {
        pipShown = false
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }
    val viewer: ViewerSession get() = ViewerSession.getCurrent()!!
    val webView: WebView get() = viewer.webView

    fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** A message from the page on the named bridge, from the viewer origin unless given. */
    fun page(bridge: String, json: String, origin: String = "https://viewer.example", mainFrame: Boolean = true) {
        SupportLibReflectionUtil.postFromPage(webView, bridge, json, origin, mainFrame)
        idle()
    }

    /** The page joins a server: its session turns active and it reports a sendable chat session. */
    fun join(session: String = "s1") {
        page("Q2JumpAndroid", """{"type":"session","active":true}""")
        page("Q2JumpChat", """{"type":"chatState","session":"$session","title":"Spectators","nickname":"me","canSend":true}""")
    }

    /** What the app posted to the page since the last call, as "bridge: text". */
    fun toPage(): List<String> {
        val replies = SupportLibReflectionUtil.replies
        val new = replies.drop(seenReplies).map { "${it.bridge}: ${it.text}" }
        seenReplies = replies.size
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script == seenScript || script == null) return new
        seenScript = script
        return new + "script: $script"
    }

    /** The page's request for a path on the viewer host. */
    fun request(path: String, method: String = "GET", mainFrame: Boolean = false) =
        requestUrl("https://viewer.example/$path", method, mainFrame)

    fun requestUrl(address: String, method: String = "GET", mainFrame: Boolean = false): WebResourceResponse? {
        val url = Uri.parse(address)
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
    }

    /** The page's file input asks for files; the result lands in picked. */
    fun choose(mode: Int = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
        pickAnswered = false
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(".pak", ".pkz")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT)
        }
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it; pickAnswered = true }, params)
        idle()
    }

    /** The document picker returns these URIs, or is cancelled when there are none. */
    fun pick(vararg uris: String) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        val data = Intent()
        if (uris.size == 1) data.data = Uri.parse(uris[0])
        else if (uris.isNotEmpty()) data.clipData = android.content.ClipData.newRawUri("files", Uri.parse(uris[0])).apply {
            uris.drop(1).forEach { addItem(android.content.ClipData.Item(Uri.parse(it))) }
        }
        shadow.receiveResult(started.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        idle()
    }

    /** The notification permission dialog is answered. */
    fun permission(granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        // As on Android 13+, notifications follow the permission; the dialog's pending flag is
        // cleared as the system's own result delivery does.
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(notificationManager).setNotificationsEnabled(granted)
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        idle()
    }

    /** Android enters or leaves Picture in Picture for the main activity. */
    fun pip(enabled: Boolean) {
        pipShown = enabled
        ReflectionHelpers.setField(shadowOf(activity) as ShadowActivity, "isInPictureInPictureMode", enabled)
        activity.onPictureInPictureModeChanged(enabled, activity.resources.configuration)
        idle()
    }

    private var pipShown = false

    /** Reports a change of PiP mode that the app asked Android for since the last call. */
    fun followPip() {
        if (activity.isInPictureInPictureMode != pipShown) pip(activity.isInPictureInPictureMode)
    }

    /** The PiP window's action with this name is tapped, through the app's own PiP params. */
    fun pipAction(name: String) {
        val params = ReflectionHelpers.callInstanceMethod<PictureInPictureParams>(activity, "pipParams")
        params.actions.first { it.title == name || it.contentDescription.toString().startsWith(name, true) }.actionIntent.send()
        idle()
    }

    @Suppress("DEPRECATION")
    fun back() { activity.onBackPressed(); idle() }

    fun rendererGone() {
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, detail)
        idle()
    }

    val connected: Boolean get() = ViewerSession.getCurrent()?.lifecycle?.connected == true

    val keepScreenOn: Boolean get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** True while the app has asked Android to hide the system bars. */
    val fullscreen: Boolean get() = ReflectionHelpers.callInstanceMethod<Int>(activity.window.insetsController!!,
        "getRequestedVisibleTypes") and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) == 0

    val notificationManager: NotificationManager get() = application.getSystemService(NotificationManager::class.java)

    fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

    /** Launches the next activity the app started, if it is ChatActivity. */
    fun launchStarted(): ChatActivity? {
        val intent = shadowOf(application).nextStartedActivity ?: return null
        if (intent.component?.className != ChatActivity::class.java.name) return null
        return launchChat(intent)
    }

    fun launchChat(intent: Intent): ChatActivity {
        chat?.let { it.pause().stop().destroy() }
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { chat = it }.get()
    }

    /** The bubble of the chat notification is expanded. */
    fun openBubble(): ChatActivity? {
        val bubble = notifications().firstNotNullOfOrNull { it.bubbleMetadata?.intent } ?: return null
        return launchChat((shadowOf(bubble) as ShadowPendingIntent).savedIntent)
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * Starts the services the app asked for, as Android would: a running service gets the new
     * start command, and a service stopped by the app or by itself is destroyed.
     */
    fun startServices(): List<String> = buildList {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, size + 1)
            add("${name.substringAfterLast('.')} ${intent.action ?: ""} ${intent.getStringExtra("session") ?: ""}".trim())
            idle()
        }
        while (true) {
            val stopped = shadowOf(application).nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        idle()
    }

    /** Taps the action of a notification with this title. */
    fun tapAction(title: String) {
        val action = notifications().flatMap { it.actions?.toList().orEmpty() }.first { it.title.toString() == title }
        action.actionIntent.send()
        idle()
    }

    fun close() {
        chat?.let { runCatching { it.pause().stop().destroy() } }
        if (!activity.isDestroyed) runCatching { main.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        ViewerSession.getCurrent()?.destroy()
    }
}
