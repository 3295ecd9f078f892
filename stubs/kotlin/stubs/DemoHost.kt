/*
 * Stand-in for the demo download host: an HTTPS server on this machine's port 443 (binding it needs
 * root or CAP_NET_BIND_SERVICE) that serves stubs/demo/q2jump-demo.zip at /q2jump-demo.zip with the
 * self-signed certificate for localhost in stubs/demo/localhost.p12, and makes this JVM's
 * HttpsURLConnection trust that certificate. The app's viewer/android-demo-manifest.json names
 * https://localhost/q2jump-demo.zip, so the app's own download code reaches it.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object DemoHost {
    val archive: ByteArray = File("stubs/demo/q2jump-demo.zip").readBytes()
    /** Bytes served for the archive; a test may replace them to reach the app's error paths. */
    @Volatile var body = archive
    /** When false the reply is chunked and carries no Content-Length. */
    @Volatile var sendLength = true
    private var server: HttpsServer? = null

    /** Starts the server once and restores the served archive. */
    @Synchronized
    fun start() {
        body = archive; sendLength = true
        if (server != null) return
        val password = "q2jump-demo".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/demo/localhost.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress("localhost", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val found = exchange.requestMethod == "GET" && exchange.requestURI.path == "/q2jump-demo.zip"
                val bytes = if (found) body else "Not found\n".toByteArray()
                exchange.responseHeaders.add("Content-Type", if (found) "application/zip" else "text/plain")
                exchange.sendResponseHeaders(if (found) 200 else 404, if (sendLength) bytes.size.toLong() else 0L)
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }
}
