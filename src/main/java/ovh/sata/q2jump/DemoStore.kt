/*
 * Opens the demo archive URL and returns its body stream after checking the HTTP status and the
 * declared length against the expected size. Closing the returned stream disconnects the
 * connection, so the caller must close it. The hash is not checked here.
 */
package ovh.sata.q2jump

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal fun openDemoArchive(archive: DemoArchive): InputStream {
    val connection = URL(archive.url).openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Asking for identity encoding keeps the Content-Length comparable with archive.size.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (connection.responseCode != 200) {
            throw IOException("The demo download returned HTTP ${connection.responseCode}.")
        }
        val length = connection.contentLengthLong
        // -1 means the server sent no length, which is accepted.
        if (length != -1L && length != archive.size) {
            throw IOException("The demo download has an unexpected size.")
        }
        // Closing the stream also releases the connection.
        return object : FilterInputStream(connection.inputStream) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    connection.disconnect()
                }
            }
        }
    } catch (error: Exception) {
        // Any failure before the stream is handed back releases the connection, then the error is
        // rethrown unchanged.
        connection.disconnect()
        throw error
    }
}
