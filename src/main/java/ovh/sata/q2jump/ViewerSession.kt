/*
 * Hosts one process-wide WebView that runs a bundled viewer page from local assets and links it to
 * Android through two web message channels, one for viewer state and one for chat. Activities
 * attach as a Host and drive start, stop and detach, and a chat bubble can borrow the video as a
 * ChatHost; after each change, reconcileSurface decides which container holds the WebView and
 * which context backs it. Messages from the page set lifecycle.connected and the chat state, and a
 * foreground service keeps a chat session alive after the viewer leaves view. A background timeout
 * and a generation-guarded tick loop run on the main-thread handler, and destroy tears everything
 * down and clears the shared instance.
 */
package ovh.sata.q2jump

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale

import org.json.JSONObject

/**
 * The constructor is private and only obtain calls it, so every instance holds the application
 * context and at most one sits in current at a time.
 */
class ViewerSession private constructor(private val context: Context) {
    /**
     * Callbacks into the activity that shows the viewer; start, stop and detach compare the caller
     * by identity, so calls from a Host that is no longer attached are ignored.
     */
    interface Host {
        val activity: Activity?
        val container: FrameLayout?
        val supportsPip: Boolean
        fun enterPip()
        fun setFullscreen(enabled: Boolean) = Unit
        fun report(message: String)
        fun showFailure(message: String)
        fun chooseFiles(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams)
        fun sessionChanged()
        fun openChat()
    }

    /**
     * A chat bubble screen that can lend its videoContainer to the WebView while no activity has
     * started the viewer.
     */
    interface ChatHost {
        val activity: Activity?
        val videoContainer: FrameLayout?
        val chatSession: String?
        fun videoVisible(visible: Boolean)
    }

    companion object {
        private const val VIEWER_HOST = "viewer.example"
        private const val VIEWER_ORIGIN = "https://$VIEWER_HOST"
        /**
         * Shared instance; destroy resets it to null, but only while it still points at the
         * session being destroyed.
         */
        private var current: ViewerSession? = null

        fun getCurrent(): ViewerSession? = current

        /**
         * Reuses the live instance, so a recreated activity reattaches to the same WebView and
         * page instead of loading again; a new one is built only after destroy has cleared
         * current.
         */
        fun obtain(context: Context): ViewerSession {
            return current ?: ViewerSession(context.applicationContext).also { current = it }
        }
    }

    /**
     * The tick, the background timeout and chat timeouts are all posted here, so they run on the
     * main thread alongside the WebView.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * The WebView is built on this wrapper so its base context can move between the application
     * and the hosting activity without recreating the view.
     */
    private val webContext = MutableContextWrapper(context)
    private val demoResources = DemoResources.obtain(context)
    val lifecycle = SessionLifecycle()
    val chatBubbles = ChatBubbles(context)
    val webView = WebView(webContext).apply { setBackgroundColor(Color.BLACK) }
    private val preferences = context.getSharedPreferences("chat", Context.MODE_PRIVATE)
    private var host: Host? = null
    /**
     * Set once by load, so the start URL is loaded at most once per instance; the only later
     * reload comes from disconnect.
     */
    private var loaded = false
    private var configured = false
    /**
     * Proxy from the latest Q2JumpAndroid message, null until the page speaks; it is cleared on
     * page start, disconnect, renderer loss and destroy, so no message goes to a stale page.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var chatReply: JavaScriptReplyProxy? = null
    /**
     * Chat session id for which the keep-alive service was started; while it is set and the page
     * is connected, detach keeps the WebView instead of destroying it.
     */
    private var retainedSession: String? = null
    private var backgroundTimeout: Runnable? = null
    /**
     * Incremented on every reconcileSurface so that ticks armed before the change do not arm
     * themselves again.
     */
    internal var tickGeneration = 0L
    internal var destroyed = false
    var rendererGone = false
        private set
    private var chatServer = ""
    val automaticChatBubble = AutomaticChatBubble()
    private val observer: (ChatSnapshot) -> Unit = { chatBubbles.onState(it) }
    private var chatHost: ChatHost? = null
    private var bubbleVideo = false
    internal val visible get() = lifecycle.started || bubbleVideo
    /**
     * True when connected and retaining chat with no surface showing, e.g. after the activity
     * stops with chat enabled and no bubble video.
     */
    private val chatOnly get() = lifecycle.connected && retainedSession != null && !visible
    private val tick = TickRunnable(this)

    init {
        // configured stays false when web message listeners are unsupported; load and
        // reconcileSurface then return without doing anything.
        configured = configureViewer()
        ChatSession.bind(this, ::sendChat)
        ChatSession.observe(observer)
    }

    fun attach(value: Host) {
        host = value
        // Repeats the failure here because no host was attached yet when configureViewer ran
        // during init.
        if (!configured) value.showFailure("Update Android System WebView or Chrome to use this prototype.")
    }

    fun load() {
        if (loaded || destroyed || rendererGone || !configured) return
        loaded = true
        webView.loadUrl("https://$VIEWER_HOST/")
    }

    fun start(value: Host) {
        // Ignores a Host that is no longer attached, such as an old activity stopping after a new
        // one has attached.
        if (host !== value || destroyed) return
        lifecycle.start()
        // Becoming visible cancels any disconnect that was armed while in the background.
        cancelBackgroundTimeout()
        reconcileSurface()
    }

    fun stop(value: Host) {
        if (host !== value || destroyed) return
        lifecycle.stop()
        reconcileSurface()
        // Stopping may arm the two-minute background disconnect.
        reconcileStoppedViewer()
    }

    fun detach(value: Host) {
        if (host !== value) return
        host = null
        lifecycle.externalUi = false
        lifecycle.stop()
        // The WebView survives without a host only while a retained chat session is still
        // connected.
        if (retainedSession != null && lifecycle.connected) {
            reconcileSurface()
        } else {
            destroy()
        }
    }

    fun showChatVideo(value: ChatHost) {
        chatHost = value
        reconcileSurface()
    }

    fun hideChatVideo(value: ChatHost) {
        if (chatHost !== value) return
        chatHost = null
        value.videoVisible(false)
        reconcileSurface()
    }

    private fun reconcileSurface() {
        if (destroyed || rendererGone || !configured) return
        val bubble = chatHost
        // Bubble video requires a stopped viewer, a connected page, a bubble showing the current
        // chat session and the bubble_video preference turned on.
        bubbleVideo = !lifecycle.started && lifecycle.connected && bubble != null &&
            bubble.chatSession == ChatSession.snapshot.session &&
            preferences.getBoolean("bubble_video", false)
        // A started viewer always takes host.container; otherwise the bubble's container or no
        // parent at all.
        val parent = if (lifecycle.started) host?.container else if (bubbleVideo) bubble?.videoContainer else null
        val current = webView.parent as? ViewGroup
        // The view is removed before its base context changes and added back only afterwards.
        if (current !== parent) current?.removeView(webView)
        webContext.setBaseContext(when {
            lifecycle.started -> host?.activity ?: context
            // bubble is non-null here because bubbleVideo can only be true when it was.
            bubbleVideo -> bubble!!.activity
            else -> context
        })
        if (current !== parent) parent?.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        bubble?.videoVisible(bubbleVideo)
        // Resumed on every reconcile, even when the view has no parent; the only pause is in
        // reconcileStoppedViewer once the page is disconnected.
        webView.onResume()
        sendState()
        // The new generation stops in-flight ticks from re-arming, and a fresh tick starts only
        // while the page reports a connected session.
        tickGeneration++
        handler.removeCallbacks(tick)
        if (lifecycle.connected) handler.post(tick)
    }

    /**
     * Starts the keep-alive foreground service the first time a bubble is posted for the active
     * session; later calls for the same session return early.
     */
    fun enableChat(state: ChatSnapshot): ChatBubbles.Result {
        val result = chatBubbles.enable(state, chatServer)
        val active = state.session
        if (active == null || !result.posted || retainedSession == active) return result
        retainedSession = active
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ChatKeepAliveService::class.java).putExtra("session", active)
            )
        } catch (_: RuntimeException) {
            // When the service cannot start, retention is rolled back and the result carries true
            // with a message that chat will not outlive PiP.
            retainedSession = null
            return ChatBubbles.Result(true, "Chat is available, but Android could not keep it running after PiP closes.")
        }
        // Retaining chat replaces the pending background disconnect.
        cancelBackgroundTimeout()
        sendState()
        return result
    }

    /**
     * Retention counts only if this id is the retained one, is still current in ChatSession, and
     * the page still reports a connected session.
     */
    fun isRetaining(session: String?): Boolean =
        !destroyed && session != null && retainedSession == session && ChatSession.snapshot.session == session && lifecycle.connected

    fun retentionStopped(session: String?) {
        if (!isRetaining(session)) return
        retainedSession = null
        host?.report("Android stopped background chat. Keep the viewer open or enable chat again before closing PiP.")
        sendState()
        // Without a host nothing keeps the viewer alive, so it is destroyed; otherwise the
        // background timeout is re-evaluated.
        if (host == null) destroy() else reconcileStoppedViewer()
    }

    fun disconnect(session: String?) {
        // An id that is not the current chat session is ignored; null matches only when there is none.
        if (session != ChatSession.snapshot.session) return
        lifecycle.connected = false
        endChat()
        handler.removeCallbacks(tick)
        cancelBackgroundTimeout()
        reply = null
        chatReply = null
        // With no host the whole session goes; otherwise the start page is reloaded, which also
        // triggers onPageStarted.
        if (host == null) { destroy(); return }
        webView.stopLoading()
        webView.loadUrl("https://$VIEWER_HOST/")
        reconcileSurface()
        changed()
    }

    private fun changed() {
        host?.sessionChanged()
        reconcileSurface()
    }

    private fun reconcileStoppedViewer() {
        // Used for any viewer nobody is watching. It does nothing while started, destroyed,
        // renderer-gone or retaining a connected chat, pauses a disconnected page, and otherwise
        // arms a disconnect after 120_000 ms, which is two minutes.
        cancelBackgroundTimeout()
        if (lifecycle.started || destroyed || rendererGone) return
        if (retainedSession != null && lifecycle.connected) return
        if (!lifecycle.connected) { webView.onPause(); return }
        // The value from lifecycle.stop is handed back to lifecycle.expire when the timer fires,
        // and the disconnect proceeds only if expire returns true.
        val token = lifecycle.stop()
        val timeout = object : Runnable {
            override fun run() {
                if (!lifecycle.expire(token) || destroyed || rendererGone) return
                disconnect(ChatSession.snapshot.session)
            }
        }
        handler.postDelayed(timeout, 120_000)
        backgroundTimeout = timeout
    }

    private fun cancelBackgroundTimeout() { backgroundTimeout?.let(handler::removeCallbacks); backgroundTimeout = null }

    /**
     * Dropping retention also stops ticking and the keep-alive service.
     */
    private fun stopRetention() {
        retainedSession = null
        handler.removeCallbacks(tick)
        context.stopService(Intent(context, ChatKeepAliveService::class.java))
    }

    /**
     * Resets the bubble state, drops retention, ends the shared chat session and clears posted
     * bubbles.
     */
    private fun endChat() {
        automaticChatBubble.reset()
        stopRetention()
        ChatSession.end()
        chatBubbles.clear()
    }

    /**
     * pip is true only while started and the host activity reports picture-in-picture mode.
     */
    fun sendState() {
        send(
            JSONObject()
                .put("type", "state")
                .put("pip", lifecycle.started && host?.activity?.isInPictureInPictureMode == true)
                .put("available", host?.supportsPip == true)
                .put("chatActive", retainedSession != null)
                .put("chatOnly", chatOnly)
                .put("bubbleVideo", bubbleVideo)
                .put("bubbleVideoEnabled", preferences.getBoolean("bubble_video", false))
        )
    }

    fun send(message: JSONObject) {
        // Exceptions from posting to a closed proxy are swallowed, so a send to a dead page
        // quietly does nothing.
        if (destroyed || rendererGone || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        try {
            reply?.let { postToPage(it, "Q2JumpAndroid", message) }
        } catch (_: IllegalStateException) {
        }
    }

    private fun postToPage(proxy: JavaScriptReplyProxy, bridge: String, message: JSONObject) {
        // With only chat kept alive and no visible surface, deliver the message by evaluating script on the page.
        if (chatOnly) {
            // quote turns the serialized message into a JavaScript string literal, so the page's
            // onmessage gets the same string that postMessage would deliver.
            webView.evaluateJavascript(
                "window.$bridge?.onmessage?.({data:${JSONObject.quote(message.toString())}})",
                null
            )
            return
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            proxy.postMessage(message.toString())
        }
    }

    fun chatStatus(message: String) {
        // Goes out on the chat bridge proxy, which is separate from reply.
        if (destroyed || rendererGone || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        try {
            chatReply?.let {
                postToPage(it, "Q2JumpChat", JSONObject().put("type", "chatStatus").put("message", message))
            }
        } catch (_: IllegalStateException) {
        }
    }

    /**
     * Idempotent teardown: timers, ChatSession links, retention and bubbles go first, then hosts
     * and proxies, and the WebView is released last.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        cancelBackgroundTimeout()
        handler.removeCallbacks(tick)
        ChatSession.removeObserver(observer)
        ChatSession.unbind(this)
        stopRetention()
        chatBubbles.clear()
        chatHost?.videoVisible(false)
        chatHost = null
        host = null
        reply = null
        chatReply = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        // Points the wrapper back at the application context so the released WebView no longer
        // refers to an activity.
        webContext.setBaseContext(this.context)
        // A WebView whose renderer died was already destroyed in onRenderProcessGone.
        if (!rendererGone) webView.destroy()
        if (current === this) current = null
    }

    private fun configureViewer(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            host?.showFailure("Update Android System WebView or Chrome to use this prototype.")
            return false
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = false
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
        }
        // Third-party cookies are refused and remote debugging is switched off for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        WebView.setWebContentsDebuggingEnabled(false)
        // Serves every path on the viewer host from localAsset.
        val loader = WebViewAssetLoader.Builder()
            .setDomain(VIEWER_HOST)
            .addPathHandler("/") { path -> localAsset(path) }
            .build()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Requests to other hosts pass through; on the viewer host, anything other than
                // https on the default port, e.g. port 8443, gets a 404.
                if (request.url.host != VIEWER_HOST) return null
                if (request.url.scheme != "https" || request.url.port !in listOf(-1, 443)) {
                    return missingAsset()
                }
                if (request.url.path?.startsWith(DemoResources.PREFIX) == true) {
                    // Demo files are served only as plain GET subresource requests.
                    return if (request.method == "GET" && !request.isForMainFrame && request.url.query == null) {
                        demoResources.response(request.url.path!!.removePrefix(DemoResources.PREFIX))
                    } else missingAsset()
                }
                // Paths the loader does not handle also become 404 rather than reaching the
                // network.
                return loader.shouldInterceptRequest(request.url) ?: missingAsset()
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframes may navigate only to runtime.html; returning true cancels every other
                // subframe navigation.
                if (!request.isForMainFrame) return request.url.toString() != "https://$VIEWER_HOST/runtime.html"
                val local = setOf("https://$VIEWER_HOST/", "https://$VIEWER_HOST/index.html")
                val target = request.url.toString()
                // Returning true cancels the load, so the main frame never navigates on its own:
                // start-page URLs are dropped, with any fragment ignored, and gesture-initiated
                // http or https links open in an external activity.
                if (target.substringBefore('#') in local) return true
                if (request.hasGesture() && request.url.scheme in listOf("https", "http")) {
                    try { host?.activity?.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    catch (_: ActivityNotFoundException) { host?.report("No browser is available for this link.") }
                }
                return true
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Any new page load, including the reload in disconnect, makes both proxies stale
                // and ends chat.
                reply = null
                chatReply = null
                endChat()
                lifecycle.connected = false
                changed()
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The dead view is removed and destroyed here, and further messages and reconciles
                // check rendererGone.
                rendererGone = true
                reply = null
                chatReply = null
                lifecycle.connected = false
                endChat()
                cancelBackgroundTimeout()
                handler.removeCallbacks(tick)
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                changed()
                host?.showFailure("The viewer stopped. Reload it and join again; the previous session has ended.")
                if (host == null) destroy()
                // Returning true reports the crash as handled, so Android does not kill the app
                // process.
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                val activeHost = host
                // Always claims the chooser; with no host, a null result cancels it so the page is
                // not left waiting.
                if (activeHost == null) callback.onReceiveValue(null)
                else activeHost.chooseFiles(callback, params)
                return true
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "Q2JumpAndroid",
                setOf(VIEWER_ORIGIN)
            ) { view, message, origin, allowed, proxy ->
                if (view !== webView || rendererGone || !allowed || origin.toString() != VIEWER_ORIGIN) return@addWebMessageListener
                val data = message.data ?: return@addWebMessageListener
                // Control messages longer than 512 characters are dropped before parsing.
                if (data.length > 512) return@addWebMessageListener
                val value = try { JSONObject(data) } catch (_: Exception) { return@addWebMessageListener }
                // The latest proxy is kept so that replies go to the frame that spoke last.
                reply = proxy
                when (value.optString("type")) {
                    "ready" -> sendState()
                    "session" -> {
                        // Rejects an active field that is not a real boolean, e.g. the string
                        // "true".
                        if (value.opt("active") !is Boolean) return@addWebMessageListener
                        lifecycle.connected = value.getBoolean("active")
                        if (!lifecycle.connected) endChat()
                        changed()
                        // A page that disconnects with no host attached takes the whole session
                        // down.
                        if (!lifecycle.connected && host == null) destroy()
                        // While stopped, the background timeout is re-evaluated for the new
                        // connection state.
                        if (!lifecycle.started) reconcileStoppedViewer()
                    }
                    "enterPip" -> host?.enterPip()
                    "fullscreen" -> (value.opt("enabled") as? Boolean)?.let { host?.setFullscreen(it) }
                    "bubbleVideo" -> (value.opt("enabled") as? Boolean)?.let {
                        // The preference is stored first because reconcileSurface reads it when
                        // deciding on bubble video.
                        preferences.edit().putBoolean("bubble_video", it).apply()
                        reconcileSurface()
                    }
                }
            }
            WebViewCompat.addWebMessageListener(
                webView,
                "Q2JumpChat",
                setOf(VIEWER_ORIGIN)
            ) { view, message, origin, allowed, proxy ->
                if (view !== webView || rendererGone || !allowed || origin.toString() != VIEWER_ORIGIN) return@addWebMessageListener
                val data = message.data ?: return@addWebMessageListener
                // Chat messages may be up to 16_384 characters, larger than the control channel
                // allows.
                if (data.length > 16_384) return@addWebMessageListener
                val value = try { JSONObject(data) } catch (_: Exception) { return@addWebMessageListener }
                chatReply = proxy
                receiveChat(value)
            }
        }
        // Layout changes are reported to the host as session changes.
        webView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            host?.sessionChanged()
        }
        return true
    }

    private fun localAsset(rawPath: String): WebResourceResponse? {
        val path = rawPath.ifEmpty { "index.html" }
        // An empty path maps to index.html; backslashes, NUL and any . or .. segment get a 404,
        // e.g. a/../b.js.
        if ('\\' in path || '\u0000' in path || path.split('/').any { it == ".." || it == "." }) return missingAsset()
        // Lower-cased extension, e.g. app.WASM gives wasm and application/wasm; with no dot the
        // extension is empty and MimeTypeMap gets the whole path, usually ending at octet-stream.
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = when (extension) {
            "wasm" -> "application/wasm"
            "js", "mjs" -> "text/javascript"
            "gz" -> "application/gzip"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.'))
                ?: "application/octet-stream"
        }
        return try {
            WebResourceResponse(
                mime,
                if (mime.startsWith("text/") || mime == "application/json") "UTF-8" else null,
                HttpURLConnection.HTTP_OK,
                "OK",
                mapOf(
                    "Cache-Control" to "no-cache",
                    "X-Content-Type-Options" to "nosniff"
                ),
                context.assets.open("viewer/$path")
            )
        } catch (_: IOException) {
            // An asset that cannot be opened becomes a 404 instead of an exception.
            missingAsset()
        }
    }

    private fun missingAsset() = WebResourceResponse(
        "text/plain",
        "UTF-8",
        HttpURLConnection.HTTP_NOT_FOUND,
        "Not Found",
        emptyMap(),
        "Bundled viewer file not found".byteInputStream()
    )

    private fun receiveChat(value: JSONObject) {
        // Each field is type-checked and length-limited; a wrong type or oversized value drops the
        // whole message.
        when (value.optString("type")) {
            "openChat" -> host?.openChat()
            "chatState" -> {
                val sessionId = value.opt("session") as? String ?: return
                val title = value.opt("title") as? String ?: return
                val nickname = value.opt("nickname") as? String ?: return
                val enabled = value.opt("canSend") as? Boolean ?: return
                if (sessionId.length > 128 || title.length > 120 || nickname.length > 64) return
                // The server value is optional and cut to 256 characters.
                chatServer = (value.opt("server") as? String).orEmpty().take(256)
                // An empty session id is passed on as null.
                ChatSession.update(sessionId.ifEmpty { null }, title, nickname, enabled)
                // If the retained session is no longer the current one, the keep-alive stops.
                retainedSession?.let { if (it != ChatSession.snapshot.session) stopRetention() }
                changed()
            }
            "chatLine" -> {
                val sessionId = value.opt("session") as? String ?: return
                val line = value.opt("text") as? String ?: return
                if (sessionId.length > 128 || line.length > 2048) return
                ChatSession.receive(sessionId, line)
            }
            "chatResult" -> {
                val sessionId = value.opt("session") as? String ?: return
                val id = value.opt("requestId") as? String ?: return
                val ok = value.opt("accepted") as? Boolean ?: return
                if (sessionId.length > 128 || id.length > 128) return
                ChatSession.result(sessionId, id, ok, (value.opt("error") as? String)?.take(300))
            }
        }
    }

    private fun sendChat(request: ChatRequest): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        val proxy = chatReply ?: return false
        // Refuses sends when the page is gone, disconnected, or the request names a session other
        // than the current one.
        if (rendererGone || !lifecycle.connected || request.session != ChatSession.snapshot.session) return false
        try {
            postToPage(
                proxy,
                "Q2JumpChat",
                JSONObject()
                    .put("type", "sendChat")
                    .put("session", request.session)
                    .put("requestId", request.requestId)
                    .put("text", request.text)
                    .put("channel", request.channel)
            )
        } catch (_: IllegalStateException) { return false }
        // Each accepted send arms a five-second ChatSession.timeout for its session and request
        // id.
        handler.postDelayed({ ChatSession.timeout(request.session, request.requestId) }, 5_000)
        return true
    }
}
