/*
 * Serves demo requests by path: "status" returns a JSON snapshot of the store, "prepare" runs the
 * store's preparation first and then reports the same snapshot, and "files/<name>" streams the
 * named stored file. Every response carries the shared no-store and nosniff headers. An
 * IOException from any branch becomes a 503 JSON reply. A single instance is built from the
 * bundled asset manifest and reused.
 */
package ovh.sata.q2jump

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.File
import java.io.IOException
import org.json.JSONObject

class DemoResources(
    private val store: DemoStore,
) {
    /**
     * Only exact names match the two JSON routes. For "files/maps/a.bsp", store.file receives
     * "maps/a.bsp". A null result, or any other path, gives a 404 JSON error.
     */
    fun response(path: String): WebResourceResponse = try {
        when {
            path == "status" -> json(snapshot())
            // The snapshot is taken after prepare() returns, so it reflects whatever prepare
            // changed.
            path == "prepare" -> json(store.prepare().let { snapshot() })
            else -> path.takeIf { it.startsWith("files/") }?.removePrefix("files/")?.let(store::file)
                ?.let { file ->
                    WebResourceResponse(
                        "application/octet-stream",
                        null,
                        200,
                        "OK",
                        HEADERS + ("Content-Length" to file.length().toString()),
                        file.inputStream(),
                    )
                } ?: json(JSONObject().put("error", "Demo file not found."), 404)
        }
    } catch (error: IOException) {
        // A fixed hint is used when the exception has no message. The store's status is included
        // so the page still sees its state.
        json(
            JSONObject().put("error", error.message ?: "Could not save the demo. Check free space and retry.")
                .put("message", store.status),
            503,
        )
    }

    private fun snapshot(): JSONObject = JSONObject()
        .put("ready", store.ready)
        .put("bytes", store.savedBytes())
        .put("message", store.status)

    /**
     * Only 200 and 404 get their standard reason phrases; every other status, such as the 503 used
     * above, is labelled "Unavailable".
     */
    private fun json(value: JSONObject, status: Int = 200) = WebResourceResponse(
        "application/json",
        "UTF-8",
        status,
        when (status) {
            200 -> "OK"
            404 -> "Not Found"
            else -> "Unavailable"
        },
        HEADERS,
        value.toString().byteInputStream(),
    )

    companion object {
        const val PREFIX = "/__android_demo__/"

        // Assigned only inside the synchronized obtain, so later calls reuse the first instance
        // whatever context they pass.
        private var current: DemoResources? = null
        private val HEADERS = mapOf(
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
        )

        // Synchronized so that two first calls cannot each parse the manifest and build separate
        // stores. A missing or malformed manifest throws before current is set, so the next call
        // tries again.
        @Synchronized
        fun obtain(context: Context): DemoResources = current ?: run {
            val manifest = context.assets.open("viewer/android-demo-manifest.json")
                .bufferedReader(Charsets.UTF_8)
                .use { JSONObject(it.readText()) }
            val archive = manifest.getJSONObject("archive")
                .let { DemoArchive(it.getString("url"), it.getLong("size"), it.getString("sha256")) }
            val files = manifest.getJSONArray("files")
                .let { array ->
                    (0 until array.length()).map { index ->
                        array.getJSONObject(index).let {
                            DemoFile(
                                it.getString("entryName"),
                                it.getString("path"),
                                it.getLong("size"),
                                it.getString("sha256"),
                            )
                        }
                    }
                }
            // The store's directory sits under noBackupFilesDir.
            DemoResources(DemoStore(File(context.noBackupFilesDir, "demo"), archive, files)).also {
                current = it
            }
        }
    }
}
