/*
 * Stand-in for the support-library glue that Android System WebView ships and Robolectric's WebView
 * lacks. androidx.webkit finds this class through WebView.getWebViewClassLoader() and calls
 * createWebViewProviderFactory(). The factory reports WEB_MESSAGE_LISTENER as supported and records
 * each addWebMessageListener; postFromPage delivers a page message to a recorded listener, as the
 * provider would for a page of an allowed origin, and records each reply the app posts back.
 */
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

object SupportLibReflectionUtil {
    class Listener(val view: WebView, val name: String, val origins: List<String>, val handler: InvocationHandler)
    class Reply(val bridge: String, val text: String)

    val listeners = mutableListOf<Listener>()
    val replies = mutableListOf<Reply>()

    /**
     * Points Robolectric's WebView factory at this class loader, so that androidx.webkit finds this
     * glue. It must run before the app's first WebViewFeature check in each test.
     */
    fun install() {
        listeners.clear(); replies.clear()
        val loader = SupportLibReflectionUtil::class.java.classLoader
        val deep = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider",
            Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, args ->
                if (method.name == "getWebViewClassLoader") loader else method.invoke(deep, *(args ?: emptyArray()))
            })
    }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { method, args ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER")
            "createWebView" -> provider(args[0] as WebView)
            else -> null
        }
    }

    private fun provider(view: WebView) = handler { method, args ->
        if (method.name == "addWebMessageListener") {
            @Suppress("UNCHECKED_CAST")
            listeners += Listener(view, args[0] as String, (args[1] as Array<String>).toList(), args[2] as InvocationHandler)
        }
        null
    }

    /**
     * Delivers data from a page of the given origin to the listener registered under name; as in
     * the provider, a listener whose allowed origins do not include the origin gets nothing.
     */
    fun postFromPage(view: WebView, name: String, data: String, origin: String = "https://viewer.example", mainFrame: Boolean = true) {
        val listener = listeners.lastOrNull { it.view === view && it.name == name && origin in it.origins } ?: return
        val message = handler { method, _ ->
            when (method.name) {
                "getData" -> data
                "getPorts" -> arrayOf<InvocationHandler>()
                "getSupportedFeatures" -> arrayOf<String>()
                else -> null
            }
        }
        var peer: Any? = null
        val reply = handler { method, args ->
            when (method.name) {
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                "postMessage" -> { replies += Reply(name, args[0] as String); null }
                else -> null
            }
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
            .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply)
    }

    private fun handler(body: (Method, Array<Any?>) -> Any?) = object : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? = when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args!![0]
            "toString" -> "glue stand-in"
            else -> body(method, args ?: emptyArray())
        }
    }
}
